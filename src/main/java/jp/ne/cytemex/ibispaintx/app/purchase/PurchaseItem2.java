/*
 * Holds one purchase record of a product: its type, product, state, ids, dates, price, currency, a
 * bit set of PurchaseFlag values, free data text and a list of past payments. Records are filled
 * through setters or deserialize and combined with newer copies through merge, which updates each
 * field by its own rule and stamps lastUpdateDate only when something counted as a change.
 * serialize writes the fields in the same order and widths that deserialize reads them. copyFrom
 * and the copy constructor build a fresh history list, so a copy can be merged or sorted without
 * touching its source.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import app.diagnostics.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PurchaseItem2 {

    /**
     * 最後の購入日時
     */
    private long lastPurchaseDate;

    /**
     * 最後の支払のID
     */
    private String lastPurchaseId;

    /**
     * キャンセル日時
     */
    private long cancellationDate;

    /**
     * 価格
     */
    private double price;

    /**
     * 初回支払のID
     */
    private String firstPurchaseId;

    /**
     * 最後の期限
     */
    private long lastExpireDate;

    /**
     * 次回支払いのID
     */
    private String nextPurchaseId;

    /**
     * PurchaseFlag のビットの組み合わせ
     */
    private int flags;

    /**
     * データ
     */
    private String data;

    /**
     * Inner, non-static class, so each entry belongs to an enclosing PurchaseItem2; entries
     * created in addPurchaseHistoryList and copyFrom are bound to the receiving item.
     * De-duplication looks only at purchaseId, while equals compares all four fields.
     */
    public class PurchaseHistory {
        private String purchaseId;
        private long purchaseDate;
        private long expireDate;
        private boolean isRestored;

        public PurchaseHistory() {
            purchaseId = "";
            purchaseDate = 0;
            expireDate = 0;
            isRestored = false;
        }

        /**
         * Copies src only when it has a non-empty purchaseId; a null src, or one with a null or
         * empty id, gives an empty entry just like the no-argument constructor.
         */
        public PurchaseHistory(PurchaseHistory src) {
            this();
            if (src != null && src.purchaseId != null && src.purchaseId.length() > 0) {
                purchaseId = src.purchaseId;
                purchaseDate = src.purchaseDate;
                expireDate = src.expireDate;
                isRestored = src.isRestored;
            }
        }
        public long getPurchaseDate() { return purchaseDate; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PurchaseItem2.PurchaseHistory that = (PurchaseItem2.PurchaseHistory) o;
            if (purchaseDate != that.purchaseDate) return false;
            if (expireDate != that.expireDate) return false;
            if (isRestored != that.isRestored) return false;
            return purchaseId.equals(that.purchaseId);
        }

        /**
         * Folds each long as its high 32 bits XOR its low 32 bits and uses the same fields as
         * equals, so equal entries hash alike.
         */
        @Override
        public int hashCode() {
            int result = purchaseId.hashCode();
            result = 31 * result + (int) (purchaseDate ^ (purchaseDate >>> 32));
            result = 31 * result + (int) (expireDate ^ (expireDate >>> 32));
            result = 31 * result + (isRestored ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PurchaseHistory{" +
                    "purchaseId='" + purchaseId + '\'' +
                    ", purchaseDate=" + purchaseDate +
                    ", expireDate=" + expireDate +
                    '}';
        }
    }

    /**
     * addPurchaseHistoryList appends at the end, so the list is in purchaseDate order only after
     * sortPurchaseHistory has run.
     */
    private List<PurchaseHistory> purchaseHistoryList;

    /**
     * 最後に送信した時間
     */
    private long lastSentDate;

    /**
     * 最後に更新した時間
     */
    private long lastUpdateDate;

    /**
     * 重複しない場合のみ、PurchaseHistoryを追加します。
     */
    public void addPurchaseHistoryList(List<PurchaseHistory> purchaseHistoryList) {
        // A null list is ignored and nothing changes.
        if (purchaseHistoryList == null) return;
        // The set holds only the ids present before this call and is not updated inside the loop,
        // so two new entries that share an id in the incoming list are both appended.
        HashSet<String> purchaseIdSet = new HashSet<String>(this.purchaseHistoryList.size());
        for (PurchaseHistory p : this.purchaseHistoryList) {
            purchaseIdSet.add(p.purchaseId);
        }
        for (PurchaseHistory p : purchaseHistoryList) {
            // Entries with a null or empty id are skipped. Each accepted entry is copied, so later
            // changes to the caller's entries do not reach this item.
            if (p.purchaseId != null && p.purchaseId.length() > 0 && !purchaseIdSet.contains(p.purchaseId)) {
                this.purchaseHistoryList.add(new PurchaseHistory(p));
            }
        }
    }
    /**
     * Sorts ascending by purchaseDate, e.g. dates 300, 100, 200 become 100, 200, 300.
     * Collections.sort is stable, so entries with equal dates keep their relative order.
     */
    public void sortPurchaseHistory() {
        Collections.sort(this.purchaseHistoryList, new Comparator<PurchaseHistory>() {
            @Override
            public int compare(PurchaseHistory o1, PurchaseHistory o2) {
                long a1 = o1.getPurchaseDate();
                long a2 = o2.getPurchaseDate();
                // Compares explicitly instead of returning a1 - a2, because a long difference cast
                // to int can lose its sign when the gap is large.
                if (a1 == a2) return 0;
                else if (a1 < a2) return -1;
                else return 1;
            }
        });
    }

    /**
     * キャンセルの理由
     */
    private CancelReason cancellationReason;

    /**
     * 購入種別
     */
    private PurchaseType type;

    /**
     * 商品
     */
    private PurchaseItem item;

    /**
     * 購入状態
     */
    private PurchaseState state;

    private String currency;
    /**
     * Paired with firstPurchaseId: merge copies this date only when it copies that id.
     */
    private long firstPurchaseDate;

    /**
     * Overwrites every field with src's values. Strings and enums are shared references, while the
     * history list is rebuilt with a copy of each entry. lastUpdateDate is copied as is and not
     * stamped. A null src leaves this item unchanged.
     */
    public void copyFrom(PurchaseItem2 src) {
        if (src == null)
            return;
        type = src.type;
        item = src.item;
        state = src.state;
        lastPurchaseId = src.lastPurchaseId;
        lastPurchaseDate = src.lastPurchaseDate;
        cancellationReason = src.cancellationReason;
        cancellationDate = src.cancellationDate;
        price = src.price;
        currency = src.currency;
        firstPurchaseId = src.firstPurchaseId;
        firstPurchaseDate = src.firstPurchaseDate;
        lastExpireDate = src.lastExpireDate;
        nextPurchaseId = src.nextPurchaseId;
        flags = src.flags;
        data = src.data;
        purchaseHistoryList = new ArrayList<>(src.purchaseHistoryList.size());
        for (PurchaseHistory p : src.purchaseHistoryList) {
            purchaseHistoryList.add(new PurchaseHistory(p));
        }
        lastSentDate = src.lastSentDate;
        lastUpdateDate = src.lastUpdateDate;
    }

    /**
     * src の内容をマージします。種別か商品が異なる場合は src の内容で置き換えます。
     *
     * @param src マージ元
     * @param forceUpdate true の場合、購入状態は許可された遷移でのみ更新します
     * @return 変更があった場合は true
     */
    public boolean merge(PurchaseItem2 src, boolean forceUpdate) {
        // A null item makes the merge a no-op that returns false. Every later step reads src
        // without a null check, so src must be non-null.
        if (item == null) {
            return false;
        }
        // A different type or product means src describes another purchase. The whole record is
        // therefore replaced instead of merged field by field, and the call counts as a change
        // even if every other field matches.
        if (type != src.type || item != src.item) {
            copyFrom(src);
            setLastUpdateDate(System.currentTimeMillis());
            return true;
        }
        boolean isChanged = false;
        boolean isReasonChanged = false;

        // 支払いの状態が変わったら反映する
        // TODO: 未検証の購入状態に戻ることはあるのか？
        if (forceUpdate) {
            // Allowed moves: BeforePurchase to BeforeValidation; either pre-purchase state to
            // Purchased, Canceled or Refunded; Purchased to Canceled or Refunded; Canceled to
            // Purchased or Refunded. Any other pair, such as Refunded to Purchased, keeps the
            // current state but still merges the remaining fields.
            if (state == PurchaseState.BeforePurchase && src.state == PurchaseState.BeforeValidation) {
                state = src.state;
                isChanged = true;
            } else if ((state == PurchaseState.BeforePurchase || state == PurchaseState.BeforeValidation) && (src.state == PurchaseState.Purchased || src.state == PurchaseState.Canceled || src.state == PurchaseState.Refunded)) {
                state = src.state;
                isChanged = true;
            } else if (state == PurchaseState.Purchased && (src.state == PurchaseState.Canceled || src.state == PurchaseState.Refunded)) {
                state = src.state;
                isChanged = true;
            } else if (state == PurchaseState.Canceled && (src.state == PurchaseState.Purchased || src.state == PurchaseState.Refunded)) {
                state = src.state;
                isChanged = true;
            } else if (state == PurchaseState.Purchased && src.state != PurchaseState.Purchased && src.state != PurchaseState.Canceled && src.state != PurchaseState.Refunded) {
                return false;
            }
        } else {
            // Without forceUpdate, any difference is taken, including moves back such as Purchased
            // to BeforePurchase.
            if (state != src.state) {
                state = src.state;
                isChanged = true;
            }
        }
        // 注文IDを更新する
        if ((lastPurchaseId.length() == 0 && src.lastPurchaseId.length() > 0) || (lastPurchaseId.length() > 0 && src.lastPurchaseId.length() > 0 && !lastPurchaseId.equals(src.lastPurchaseId))) {
            lastPurchaseId = src.lastPurchaseId;
            lastPurchaseDate = src.lastPurchaseDate;
            isChanged = true;
        }
        // キャンセル理由を更新する。変わった場合は有効期限も更新する
        if (cancellationReason != src.cancellationReason) {
            cancellationReason = src.cancellationReason;
            isChanged = true;
            isReasonChanged = true;
        }
        // キャンセル日付を更新する
        if (cancellationDate != src.cancellationDate) {
            cancellationDate = src.cancellationDate;
            isChanged = true;
        }
        // 価格を更新する
        if (price == 0.0 && src.price > 0.0) {
            price = src.price;
            isChanged = true;
        } else if (price > 0.0 && src.price > 0.0 && price != src.price) {
            price = src.price;
            isChanged = true;
        }
        // 通貨を更新する
        if ((currency.length() == 0 && src.currency.length() > 0) || (currency.length() > 0 && src.currency.length() > 0 && !currency.equals(src.currency))) {
            currency = src.currency;
            isChanged = true;
        }
        // 最初の購入情報を更新する
        if ((firstPurchaseId.length() == 0 && src.firstPurchaseId.length() > 0) || (firstPurchaseId.length() > 0 && src.firstPurchaseId.length() > 0 && !firstPurchaseId.equals(src.firstPurchaseId))) {
            firstPurchaseId = src.firstPurchaseId;
            firstPurchaseDate = src.firstPurchaseDate;
            isChanged = true;
        }
        // 有効期限を更新する
        if (lastExpireDate < src.lastExpireDate || isReasonChanged) {
            lastExpireDate = src.lastExpireDate;
            isChanged = true;
        }
        // Unlike the other ids, nextPurchaseId is taken whenever it differs, even when src's value
        // is empty.
        if (!nextPurchaseId.equals(src.nextPurchaseId)) {
            nextPurchaseId = src.nextPurchaseId;
            isChanged = true;
        }

        // Test, Trial and AutoRenewal follow src in both directions. SetPrice and SentData below
        // can only be switched on by a merge, never cleared.
        if (isTest() != src.isTest()) {
            setTest(src.isTest());
            isChanged = true;
        }
        if (isTrial() != src.isTrial()) {
            setTrial(src.isTrial());
            isChanged = true;
        }
        if (isAutoRenewal() != src.isAutoRenewal()) {
            setAutoRenewal(src.isAutoRenewal());
            isChanged = true;
        }
        if (!isSetPrice() && src.isSetPrice()) {
            setSetPrice(src.isSetPrice());
            isChanged = true;
        }
        if (!isSentData() && src.isSentData()) {
            setSentData(src.isSentData());
            isChanged = true;
        }
        // FromRestore, ForceUpdate and Acknowledged can likewise only be switched on, and Paused
        // follows src. SuggestedRepurchase, Linked and Renewed are not merged on this path.
        if (!isFromRestore() && src.isFromRestore()) {
            // フラグのみ設定し、変更としては扱わない
            setFromRestore(src.isFromRestore());
        }
        if (!isForceUpdate() && src.isForceUpdate()) {
            // フラグのみ設定し、変更としては扱わない
            setForceUpdate(src.isForceUpdate());
        }
        if (!isAcknowledged() && src.isAcknowledged()) {
            // フラグのみ設定し、変更としては扱わない
            setAcknowledged(src.isAcknowledged());
        }
        if (isPaused() != src.isPaused()) {
            // フラグのみ設定し、変更としては扱わない
            setPaused(src.isPaused());
        }
        // data is taken whenever it differs, including an empty src value.
        if (!data.equals(src.data)) {
            data = src.data;
            isChanged = true;
        }

        // 履歴が追加された場合のみ並べ替える
        if (src.purchaseHistoryList.size() > 0) {
            // Comparing the length before and after addPurchaseHistoryList shows whether any new
            // id was appended.
            int srcLen = purchaseHistoryList.size();
            addPurchaseHistoryList(src.purchaseHistoryList);
            int dstLen = purchaseHistoryList.size();
            if (srcLen < dstLen) {
                sortPurchaseHistory();
                isChanged = true;
            }
        }

        // lastSentDate only moves later.
        if (lastSentDate < src.lastSentDate) {
            lastSentDate = src.lastSentDate;
            isChanged = true;
        }

        // Stamped with the wall clock only for counted changes, so a merge that only sets flags
        // leaves lastUpdateDate as it was.
        if (isChanged) {
            setLastUpdateDate(System.currentTimeMillis());
        }

        return isChanged;
    }

    /**
     * Compares every field, lastUpdateDate included, so two items merged at different moments are
     * unequal even when their purchase data match. The history is compared in list order.
     * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which matches
     * the doubleToLongBits hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseItem2 that = (PurchaseItem2) o;
        if (lastPurchaseDate != that.lastPurchaseDate) return false;
        if (cancellationDate != that.cancellationDate) return false;
        if (Double.compare(that.price, price) != 0) return false;
        if (firstPurchaseDate != that.firstPurchaseDate) return false;
        if (lastExpireDate != that.lastExpireDate) return false;
        if (lastSentDate != that.lastSentDate) return false;
        if (lastUpdateDate != that.lastUpdateDate) return false;
        if (flags != that.flags) return false;
        if (type != that.type) return false;
        if (item != that.item) return false;
        if (state != that.state) return false;
        if (!lastPurchaseId.equals(that.lastPurchaseId)) return false;
        if (cancellationReason != that.cancellationReason) return false;
        if (!currency.equals(that.currency)) return false;
        if (!firstPurchaseId.equals(that.firstPurchaseId)) return false;
        if (!nextPurchaseId.equals(that.nextPurchaseId)) return false;
        if (!data.equals(that.data)) return false;
        return purchaseHistoryList.equals(that.purchaseHistoryList);
    }

    /**
     * Uses the same fields as equals. Each long is folded as high XOR low 32 bits and the price
     * goes through its bit pattern, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = type.hashCode();
        result = 31 * result + item.hashCode();
        result = 31 * result + state.hashCode();
        result = 31 * result + (int) (lastPurchaseDate ^ (lastPurchaseDate >>> 32));
        result = 31 * result + lastPurchaseId.hashCode();
        result = 31 * result + (int) (cancellationDate ^ (cancellationDate >>> 32));
        result = 31 * result + cancellationReason.hashCode();
        temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + currency.hashCode();
        result = 31 * result + (int) (firstPurchaseDate ^ (firstPurchaseDate >>> 32));
        result = 31 * result + firstPurchaseId.hashCode();
        result = 31 * result + (int) (lastExpireDate ^ (lastExpireDate >>> 32));
        result = 31 * result + nextPurchaseId.hashCode();
        result = 31 * result + flags;
        result = 31 * result + data.hashCode();
        result = 31 * result + purchaseHistoryList.hashCode();
        result = 31 * result + (int) (lastSentDate ^ (lastSentDate >>> 32));
        result = 31 * result + (int) (lastUpdateDate ^ (lastUpdateDate >>> 32));
        return result;
    }

    /**
     * Prints the raw flags int and also decodes the first six flags, Test through FromRestore, as
     * booleans.
     */
    @Override
    public String toString() {
        return "PurchaseItem{" +
                "type=" + type +
                ", item=" + item +
                ", state=" + state +
                ", lastPurchaseDate=" + lastPurchaseDate +
                ", lastPurchaseId='" + lastPurchaseId + '\'' +
                ", cancellationDate=" + cancellationDate +
                ", cancellationReason=" + cancellationReason +
                ", price=" + price +
                ", currency='" + currency + '\'' +
                ", firstPurchaseDate=" + firstPurchaseDate +
                ", firstPurchaseId='" + firstPurchaseId + '\'' +
                ", lastExpireDate=" + lastExpireDate +
                ", nextPurchaseId='" + nextPurchaseId + '\'' +
                ", flag=" + flags +
                ", isTest=" + isTest() +
                ", isTrial=" + isTrial() +
                ", autoRenewState=" + isAutoRenewal() +
                ", isSetPrice=" + isSetPrice() +
                ", isSentData=" + isSentData() +
                ", isFromRestore=" + isFromRestore() +
                ", data='" + data + '\'' +
                ", purchaseHistoryList=" + purchaseHistoryList +
                ", lastSentDate=" + lastSentDate +
                ", lastUpdateDate=" + lastUpdateDate +
                '}';
    }

    /**
     * Every String field starts as an empty string and every String and enum setter ignores null.
     * merge, equals, hashCode and serialize call methods on these fields without null checks, so
     * they rely on this.
     */
    public PurchaseItem2() {
        type = PurchaseType.None;
        item = PurchaseItem.NONE;
        state = PurchaseState.BeforePurchase;
        lastPurchaseDate = 0;
        lastPurchaseId = "";
        cancellationDate = 0;
        cancellationReason = CancelReason.BeforeCancel;
        price = 0;
        currency = "";
        firstPurchaseDate = 0;
        firstPurchaseId = "";
        lastExpireDate = 0;
        nextPurchaseId = "";
        flags = 0;
        data = "";
        purchaseHistoryList = new ArrayList<>();
        lastSentDate = 0;
        lastUpdateDate = 0;
    }

    /**
     * Reads the fields in exactly the order and widths that serialize writes them; adding,
     * removing or reordering a field needs the same change in both methods. A null stream is
     * logged and leaves the item unchanged, and a stream that ends early makes the DataInputStream
     * reads throw EOFException.
     */
    public void deserialize(DataInputStream dis) throws IOException {
        if (dis == null) {
            DebugLog.logError("PurchaseItem", "deserialize: Parameter dis cannot be a null.");
            return;
        }

        // Masking with 0xff turns the signed byte into 0 to 255, e.g. byte -1 becomes 255. Type
        // and state are stored as enum ordinals and the product as its code, so reordering
        // PurchaseType or PurchaseState constants changes what stored bytes mean.
        type = PurchaseType.fromOrdinal(dis.readByte() & 0xff);
        item = PurchaseItem.fromCode(dis.readByte() & 0xff);
        state = PurchaseState.fromOrdinal(dis.readByte() & 0xff);
        lastPurchaseDate = dis.readLong();
        lastPurchaseId = dis.readUTF();
        cancellationDate = dis.readLong();
        CancelReason tmpCancellationReason = CancelReason.fromCode(dis.readByte() & 0xff);
        // A stored BillingErrorBug is read as BillingError, the same mapping that
        // setCancellationReason applies.
        cancellationReason = tmpCancellationReason == CancelReason.BillingErrorBug ? CancelReason.BillingError : tmpCancellationReason;
        price = dis.readDouble();
        currency = dis.readUTF();
        firstPurchaseDate = dis.readLong();
        firstPurchaseId = dis.readUTF();
        lastExpireDate = dis.readLong();
        nextPurchaseId = dis.readUTF();
        flags = dis.readInt();
        // data is stored as an int length followed by raw UTF-8 bytes instead of readUTF, which
        // caps encoded strings at 65535 bytes. read may return fewer bytes than requested, so the
        // loop continues from offset until dataLen bytes have arrived or the stream ends.
        int dataLen = dis.readInt();
        if (dataLen > 0) {
            byte[] buf = new byte[dataLen];
            int rsize;
            for (int offset = 0; offset < dataLen; offset += rsize) {
                rsize = dis.read(buf, offset, dataLen - offset);
                if (rsize == -1) {
                    break;
                }
            }
            data = new String(buf, "UTF-8");
        } else {
            data = "";
        }
        // Clears the list first so the stored history replaces the current one instead of
        // extending it. Entries are added directly, without the id filtering of
        // addPurchaseHistoryList.
        purchaseHistoryList.clear();
        int size = dis.readInt();
        for (int i = 0; i < size; ++i) {
            PurchaseHistory s = new PurchaseHistory();
            s.purchaseId = dis.readUTF();
            s.purchaseDate = dis.readLong();
            s.expireDate = dis.readLong();
            s.isRestored = dis.readBoolean();
            purchaseHistoryList.add(s);
        }
        lastSentDate = dis.readLong();
        lastUpdateDate = dis.readLong();
    } // deserialize

    /**
     * A null stream is logged and nothing is written. writeUTF throws UTFDataFormatException when
     * a string's encoded form exceeds 65535 bytes, and any fields written before the exception
     * stay in the stream.
     */
    public void serialize(DataOutputStream dos) throws IOException {
        if (dos == null) {
            DebugLog.logError("PurchaseItem", "serialize: Parameter dos cannot be a null.");
            return;
        }

        // Each enum takes one byte, and writeByte keeps only the low 8 bits, so only values from 0
        // to 255 survive a round trip.
        dos.writeByte(type.ordinal() & 0xff);
        dos.writeByte(item.getCode() & 0xff);
        dos.writeByte(state.ordinal() & 0xff);
        dos.writeLong(lastPurchaseDate);
        dos.writeUTF(lastPurchaseId);
        dos.writeLong(cancellationDate);
        dos.writeByte(cancellationReason.getCode() & 0xff);
        dos.writeDouble(price);
        dos.writeUTF(currency);
        dos.writeLong(firstPurchaseDate);
        dos.writeUTF(firstPurchaseId);
        dos.writeLong(lastExpireDate);
        dos.writeUTF(nextPurchaseId);
        dos.writeInt(flags);
        // Written as a length and then the bytes to match the read loop in deserialize, e.g. "ab"
        // gives length 2 followed by two bytes.
        byte[] tmpBytes = data.getBytes("UTF-8");
        dos.writeInt(tmpBytes.length);
        dos.write(tmpBytes, 0, tmpBytes.length);
        dos.writeInt(purchaseHistoryList.size());
        for (PurchaseHistory s : purchaseHistoryList) {
            dos.writeUTF(s.purchaseId);
            dos.writeLong(s.purchaseDate);
            dos.writeLong(s.expireDate);
            dos.writeBoolean(s.isRestored);
        }
        dos.writeLong(lastSentDate);
        dos.writeLong(lastUpdateDate);
    } // serialize

    /**
     * The no-argument constructor is not run here, so with a null src every field keeps its Java
     * default: null strings, enums and list, and zero numbers.
     */
    public PurchaseItem2(PurchaseItem2 src) {
        copyFrom(src);
    }

    /**
     * フラグが設定されているか判定します。
     *
     * @param flag 判定するフラグ
     * @return フラグが設定されている場合は true
     */
    private boolean hasFlag(PurchaseFlag flag) {
        // The bit index is the flag's ordinal in PurchaseFlag, e.g. Acknowledged is the eighth
        // constant, ordinal 7, so its bit is 1 << 7 = 128. The stored int depends on that order. A
        // null flag reads as false.
        return (flag != null) && (0 != (flags & (1 << flag.ordinal())));
    }

    /**
     * A null argument is ignored, which keeps the field non-null; the other String setters and the
     * enum setters do the same.
     */
    public void setCurrency(String currency) {
        if (currency == null) return;
        this.currency = currency;
    }

    public void setData(String data) {
        if (data == null) return;
        this.data = data;
    }

    public void setFirstPurchaseDate(long firstPurchaseDate) {
        this.firstPurchaseDate = firstPurchaseDate;
    }

    public void setFirstPurchaseId(String firstPurchaseId) {
        if (firstPurchaseId == null) return;
        this.firstPurchaseId = firstPurchaseId;
    }

    /**
     * 状態にフラグを設定します。
     *
     * @param flag 設定するフラグ
     * @param value 使用フラグ
     */
    private void setFlag(PurchaseFlag flag, boolean value) {
        // A null flag is ignored. Setting ORs the bit in and clearing ANDs with its complement,
        // e.g. flags 0b101 with Trial (bit 1) set gives 0b111, and then clearing Test (bit 0)
        // gives 0b110.
        if (flag == null) return;
        if (value) {
            flags = flags | (1 << flag.ordinal());
        } else {
            flags = flags & ~(1 << flag.ordinal());
        }
    }

    public void setAcknowledged(boolean value) {
        setFlag(PurchaseFlag.Acknowledged, value);
    }

    public void setForceUpdate(boolean value) {
        setFlag(PurchaseFlag.ForceUpdate, value);
    }

    public void setFromRestore(boolean value) {
        setFlag(PurchaseFlag.FromRestore, value);
    }

    public void setPaused(boolean value) {
        setFlag(PurchaseFlag.Paused, value);
    }

    public void setSentData(boolean value) {
        setFlag(PurchaseFlag.SentData, value);
    }

    public void setSetPrice(boolean value) {
        setFlag(PurchaseFlag.SetPrice, value);
    }

    public void setSuggestedRepurchase(boolean value) {
        setFlag(PurchaseFlag.SuggestedRepurchase, value);
    }

    public void setLinked(boolean value) {
        setFlag(PurchaseFlag.Linked, value);
    }

    public void setRenewed(boolean value) {
        setFlag(PurchaseFlag.Renewed, value);
    }

    public void setTest(boolean value) {
        setFlag(PurchaseFlag.Test, value);
    }

    public void setTrial(boolean value) {
        setFlag(PurchaseFlag.Trial, value);
    }

    public void setItem(PurchaseItem item) {
        if (item == null) { return; }
        this.item = item;
    }

    public void setLastExpireDate(long lastExpireDate) {
        this.lastExpireDate = lastExpireDate;
    }

    public void setLastPurchaseDate(long lastPurchaseDate) {
        this.lastPurchaseDate = lastPurchaseDate;
    }

    public void setLastPurchaseId(String lastPurchaseId) {
        if (lastPurchaseId == null) return;
        this.lastPurchaseId = lastPurchaseId;
    }

    /**
     * merge stamps this field with System.currentTimeMillis. Setting it here changes equality with
     * other copies, because equals compares this field.
     */
    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setState(PurchaseState state) {
        if (state == null) { return; }
        this.state = state;
    }

    public void setType(PurchaseType type) {
        if (type == null) { return; }
        this.type = type;
    }

    public boolean isAutoRenewal() { return hasFlag(PurchaseFlag.AutoRenewal); }

    public String getData() {
        return data;
    }

    public long getFirstPurchaseDate() {
        return firstPurchaseDate;
    }

    public String getFirstPurchaseId() {
        return firstPurchaseId;
    }

    public PurchaseItem getItem() {
        return item;
    }

    public long getLastExpireDate() {
        return lastExpireDate;
    }

    public long getLastPurchaseDate() {
        return lastPurchaseDate;
    }

    public String getLastPurchaseId() {
        return lastPurchaseId;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public PurchaseState getState() {
        return state;
    }

    public PurchaseType getType() {
        return type;
    }

    public boolean isAcknowledged() {
        return hasFlag(PurchaseFlag.Acknowledged);
    }

    public boolean isForceUpdate() {
        return hasFlag(PurchaseFlag.ForceUpdate);
    }

    public boolean isFromRestore() {
        return hasFlag(PurchaseFlag.FromRestore);
    }

    public boolean isPaused() {
        return hasFlag(PurchaseFlag.Paused);
    }

    public boolean isSentData() {
        return hasFlag(PurchaseFlag.SentData);
    }

    public boolean isSetPrice() {
        return hasFlag(PurchaseFlag.SetPrice);
    }

    public boolean isSuggestedRepurchase() {
        return hasFlag(PurchaseFlag.SuggestedRepurchase);
    }

    public boolean isLinked() {
        return hasFlag(PurchaseFlag.Linked);
    }

    public boolean isTest() { return hasFlag(PurchaseFlag.Test); }

    public boolean isTrial() { return hasFlag(PurchaseFlag.Trial); }

    public void setAutoRenewal(boolean value) { setFlag(PurchaseFlag.AutoRenewal, value); }

    public void setCancellationDate(long cancellationDate) {
        this.cancellationDate = cancellationDate;
    }

    /**
     * BillingErrorBug is stored as BillingError, the same mapping deserialize applies, so neither
     * of these two paths leaves BillingErrorBug in the field.
     */
    public void setCancellationReason(CancelReason cancellationReason) {
        if (cancellationReason == null) return;
        this.cancellationReason = (cancellationReason == CancelReason.BillingErrorBug) ? CancelReason.BillingError : cancellationReason;
    }
}
