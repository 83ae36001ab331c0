package jp.ne.cytemex.ibispaintx.app.purchase;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;
import app.diagnostics.NativeLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;

/**
 * Provides the utility functions for purchases.
 */
public final class PurchaseUtil {

    static {
        // Runs once when the class initializes, so the library is loaded before any native method
        // in this class is called.
        NativeLoader.loadLibrary();
    }

    /**
     * Parses the byte array and constructs purchase items from it.
     * @param bs The serialized byte array which represents a list of purchase items.
     * @return <p>The parsed list of purchase items.</p>
     *         <p>Null if the specified array is null. An empty list if the specified array is empty.</p>
     * @throws IOException If an I/O error occurs.
     */
    static private List<PurchaseItem2> parsePurchases(final byte[] bs) throws IOException {
        if (bs == null) {
            return null;
        }
        // An empty array means no items and needs no leading count; only non-empty data must start
        // with the count.
        if (bs.length == 0) {
            return new ArrayList<>();
        }

        // The format is a big-endian int count followed by that many items, each read by
        // PurchaseItem2.deserialize. It must stay in step with serializePurchases. Data that ends
        // early makes the reads throw EOFException, an IOException.
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs))) {
            final int itemNum = dis.readInt();
            final List<PurchaseItem2> itemList = new ArrayList<>(itemNum);

            for (int i = 0; i < itemNum; ++i) {
                final PurchaseItem2 pi2 = new PurchaseItem2();
                pi2.deserialize(dis);
                itemList.add(pi2);
            }

            return itemList;
        }
    }

    /**
     * Gets the license ID.
     * @return The license ID. Null if an error occurred.
     */
    static public String getLicenseId() {
        try {
            return getLicenseIdNative();
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "getLicenseId: An error occurred.", e);
            return null;
        }
    }

    /**
     * Gets the license key.
     * @return The license key. Null if an error occurred.
     */
    static public String getLicenseKey() {
        try {
            return getLicenseKeyNative();
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "getLicenseKey: An error occurred.", e);
            return null;
        }
    }

    /**
     * Gets the license salt from the native library.
     * @return The license salt. Null if an error occurred.
     */
    static public byte[] getLicenseSalt() {
        try {
            return getLicenseSaltNative();
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "getLicenseSalt: An error occurred.", e);
            return null;
        }
    }

    /**
     * Returns a boolean value indicating whether or not:
     * The specified purchase item saved on this app is currently active.
     * @param pi2 The purchase item saved on this app.
     * @return True if the purchase item is currently active, or false.
     */
    static public boolean isActive(final PurchaseItem2 pi2) {
        if (pi2 == null) {
            return false;
        }

        final PurchaseState state = pi2.getState();
        // These states are never active, whatever the item type.
        if (state == PurchaseState.BeforePurchase ||
            state == PurchaseState.BeforeValidation ||
            state == PurchaseState.Canceled ||
            state == PurchaseState.Refunded) {
            return false;
        } else if (pi2.getType() != PurchaseType.Subscription) {
            return true;
        } else {
            // isSubscriptionExpired returns false for any state but Purchased, so a subscription
            // in another non-excluded state stays active.
            return !isSubscriptionExpired(pi2);
        }
    }

    /**
     * Returns a boolean value indicating whether or not:
     * The specified purchase item has been canceled or refunded, or is a purchased subscription
     * which has expired without auto renewal.
     * @param pi2 The purchase item saved on this app.
     * @return True if the purchase item has lapsed, or false.
     */
    static public boolean isLapsed(final PurchaseItem2 pi2) {
        if (pi2 == null) {
            return false;
        }

        if (pi2.getState() == PurchaseState.Canceled ||
            pi2.getState() == PurchaseState.Refunded) {
            return true;
        } else if (pi2.getState() == PurchaseState.Purchased) {
            if (pi2.getType() == PurchaseType.Subscription) {
                // An expired subscription that still has auto renewal on is not counted as lapsed.
                return isSubscriptionExpired(pi2) && !pi2.isAutoRenewal();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns a boolean value indicating whether or not:
     * The specified purchase item is a subscription and over the last expired date.
     * @param pi2 The purchase item saved on this app.
     * @return True if the purchase item is a subscription and over the last expired date, or false.
     */
    static public boolean isSubscriptionExpired(final PurchaseItem2 pi2) {
        if (pi2 == null || pi2.getType() != PurchaseType.Subscription) {
            return false;
        }

        if (pi2.getState() != PurchaseState.Purchased) {
            return false;
        }

        // Both sides are milliseconds since the epoch, compared against the device clock. An
        // expire date equal to the current time is not yet expired.
        return pi2.getLastExpireDate() < System.currentTimeMillis();
    }

    /**
     * Loads the purchase items saved on this app and returns them.
     * @param errorMessage StringBuilder where this method stores an error message.
     *                     This parameter may be null.
     * @return The purchase items saved on this app.
     *         Null if an error occurred.
     */
    static public List<PurchaseItem2> loadPurchases(final StringBuilder errorMessage) {
        try {
            final Object result = loadPurchasesNative();

            // The native side returns serialized bytes on success or a String message on failure.
            // Anything else, including null, fails both instanceof checks and is reported as
            // invalid.
            if (result instanceof byte[]) {
                return parsePurchases((byte[]) result);

            } else if (result instanceof String) {
                final String message = (String) result;
                if (errorMessage != null) {
                    // The message is appended, so text already in the builder is kept.
                    errorMessage.append(message);
                }
                return null;

            } else {
                if (errorMessage != null) {
                    errorMessage.append("Invalid response.");
                }
                return null;
            }

        } catch (NativeException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "loadPurchases: A native exception occurred.", e);
            if (errorMessage != null) {
                errorMessage.append(ErrorMessages.getErrorMessage(e));
            }
            return null;

        } catch (IOException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "loadPurchases: An I/O error occurred.", e);
            if (errorMessage != null) {
                errorMessage.append(ErrorMessages.buildMessage("I/O error.", e));
            }
            return null;
        }
    }

    static native private Object loadPurchasesNative() throws NativeException;

    /**
     * Saves the list of purchase items on this app.
     * @param itemList The purchase items to save.
     * @return An error message. Or null if succeeded.
     */
    static public String savePurchases(final List<PurchaseItem2> itemList) {
        try {
            final byte[] bs = serializePurchases(itemList);

            // A non-null list always serializes to at least the 4-byte count, so in practice this
            // branch handles a null list.
            if (bs == null || bs.length <= 0) {
                DebugLog.logError("PurchaseUtil", "savePurchases: Failed to serialize itemList.");
                return "Failed to serialize a list.";

            } else {
                // The native call returns null on success and an error message otherwise.
                return savePurchasesNative(bs);
            }

        } catch (NativeException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "loadPurchases: A native exception occurred.", e);
            return ErrorMessages.getErrorMessage(e);

        } catch (IOException e) {
            DebugLog.logErrorThrowable("PurchaseUtil", "loadPurchases: An I/O error occurred.", e);
            return ErrorMessages.buildMessage("I/O error.", e);
        }
    }

    /**
     * Serializes the list of purchase items into the byte array.
     * @param itemList The list of purchase items.
     * @return <p>The byte array representing the specified list of purchase items.</p>
     *         <p>Null if the specified list is null.</p>
     * @throws IOException If an I/O error occurs.
     */
    static private byte[] serializePurchases(final List<PurchaseItem2> itemList) throws IOException {
        if (itemList == null) {
            return null;
        }

        // DataOutputStream.writeInt writes straight to the byte stream, so the array can be taken
        // before the streams close.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
             
            final int itemNum = itemList.size();

            // The count comes first so that parsePurchases knows how many items to read and can
            // presize its list.
            dos.writeInt(itemNum);

            for (int i = 0; i < itemNum; ++i) {
                // Every element must be non-null; a null element throws NullPointerException,
                // which is not caught here.
                itemList.get(i).serialize(dos);
            }

            return baos.toByteArray();
        }
    }

    static native private String savePurchasesNative(final byte[] data) throws NativeException;

    /**
     * Sets the user property of purchases.
     */
    static public void setUserProperty() {
        try {
            setPurchaseUserPropertyNative();

        } catch (NativeException e) {
            // A failure is only logged; the caller gets no indication.
            DebugLog.logErrorThrowable("PurchaseUtil", "setPurchaseUserProperty: A native exception occurred.", e);
        }
    }

    static native private void setPurchaseUserPropertyNative() throws NativeException;

    /**
     * (Re-)calculates the remaining days for prime-member feature.
     * Only prime-member purchase items are handled; other items are ignored.
     * @param pi2 A loaded purchase item.
     * @param isUpdatePurchaseState If true, the term is set to zero.
     */
    static public void updatePrimeRemainingDays(final PurchaseItem2 pi2, final boolean isUpdatePurchaseState) {
        // pi2 must not be null; it is dereferenced without a check.
        if (pi2.getItem() == PurchaseItem.PRIME_MONTHLY || pi2.getItem() == PurchaseItem.PRIME_YEARLY) {
            final int term = isUpdatePurchaseState
                    ? 0
                    : (int) ((pi2.getLastExpireDate() - pi2.getFirstPurchaseDate()) / (1000 * 60 * 60 * 24)) + 1;
            final ConfigurationChunk conf = ConfigurationChunk.getInstance();
            conf.setExpiredPrimeMemberTerm(term);
            // The term is persisted immediately, not only held in memory.
            conf.save();
        }
    }

    static native private String getLicenseIdNative() throws NativeException;

    static native private String getLicenseKeyNative() throws NativeException;

    static native private byte[] getLicenseSaltNative() throws NativeException;
}
