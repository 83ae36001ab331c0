/*
 * Turns bundled resources and encoded image bytes into values callers can use directly: either the
 * raw bytes of a resource, or an int array holding width, height and then packed ARGB pixels. A
 * static map, filled once when the class is initialized, translates string names such as
 * "brush_pen01.png" into Android resource IDs. getResourceBinary and getResourceImagePixels both
 * start with a lookup in that map and give up on names it lacks. Resources are always reached
 * through the application context, so no Activity or Context argument is needed. Every failure
 * these methods catch is logged and returned as null rather than rethrown, so callers must check
 * the result for null.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.diagnostics.DebugLog;
import app.diagnostics.MetricSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/**
 * Holds only static state and static methods. The private constructor below blocks instances. The
 * name-to-ID map is the one piece of shared state.
 */
public class ResourceUtil
{
    /**
     * Decodes an encoded image held in memory, in any format BitmapFactory accepts, into the same
     * width, height, pixels layout that getResourceImagePixels produces, so resource images and
     * externally loaded bytes can be handled alike. binary must be non-null: its length is read
     * while building the decode call, and only OutOfMemoryError is caught, so a
     * NullPointerException would reach the caller. Undecodable bytes and memory exhaustion both
     * yield null.
     */
    public static int[] getImagePixelsFromBinary(final byte[] binary)
    {
        // The try spans both the decode and the pixel array allocation, the two steps that need
        // the most memory, so running out of heap in either one ends in the null return below.
        try
        {
            final BitmapFactory.Options option = new BitmapFactory.Options();
            // Scaling is turned off so the bitmap keeps the pixel size stored in the data, and
            // pixels[0] and pixels[1] report the image's own dimensions rather than
            // density-adjusted ones.
            option.inScaled = false;
            // The call decodes binary.length bytes from offset 0, which is the whole array. It
            // returns null rather than throwing when the bytes do not form a recognizable image,
            // which is why the result is checked next.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length, option);
            // A null bitmap covers an empty array as well as corrupt or unsupported data. The
            // method logs and returns null, the same value used for memory failure, so callers
            // cannot tell these cases apart from the result alone.
            if (bitmap == null)
            {
                DebugLog.logError("ResourceUtil", "Can't get a bitmap from binary.");
                return null;
            }

            // Width and height are read once and reused for the array size, the two header slots
            // and the getPixels call, so all three always agree.
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // The first two elements hold width and height; the pixels follow.
            final int[] pixels = new int[2 + width * height];
            // Example: a 3 by 2 image gives an array of 2 + 6 = 8 ints, with 3 at index 0, 2 at
            // index 1 and pixel data in indices 2 to 7.
            pixels[0] = width;
            pixels[1] = height;
            // getPixels writes packed ARGB ints starting at offset 2, past the header. The stride
            // equals width, so rows sit back to back and pixel (x, y) lands at index 2 + y * width
            // + x. For example, (1, 1) in a 3-wide image goes to index 6. The requested region is
            // the whole bitmap, from origin (0, 0).
            bitmap.getPixels(pixels, 2, width, 0, 0, width, height);

            // Only the copied ints leave the method. The Bitmap itself is not handed to the
            // caller.
            return pixels;
        }
        catch (final OutOfMemoryError e)
        {
            // OutOfMemoryError is an Error, not an Exception, so it has to be named explicitly to
            // be caught. It is logged with its stack trace and turned into null, so the caller
            // gets a null result instead of the error propagating.
            DebugLog.logErrorThrowable("ResourceUtil", "A memory error occurred.", e);
            return null;
        }
    }

    /**
     * Returns the complete, undecoded bytes of a named resource. It uses openRawResource, so it
     * accepts both the raw IDs behind the .dat names and the drawable IDs behind the .png names;
     * for the latter it returns the bytes stored for the resource the system resolves. It returns
     * null for unknown names, read failures, memory exhaustion and a failed close. An empty
     * resource gives a zero-length array, not null.
     */
    public static byte[] getResourceBinary(final String resourceName)
    {
        // The lookup is an exact, case-sensitive match against the keys put in the static block,
        // extension included. A null name finds nothing, because no null key is ever put, so it
        // also takes the unknown-name branch.
        final Integer resourceIdBoxed = resourceIdsByName.get(resourceName);
        if (resourceIdBoxed == null)
        {
            // The unknown name is logged and the method returns before the try, so nothing is
            // opened and the finally block below is not involved.
            DebugLog.logError("ResourceUtil", "Unknown resource name:" + resourceName);
            return null;
        }

        // Unboxing happens only after the null check above, so it cannot throw.
        final int resourceId = resourceIdBoxed.intValue();
        // The object returned by the static getApplication() accessor is dereferenced directly, so
        // this method depends on that object already being available when it runs.
        final Context context = IbisPaintApplication.getApplication().getApplicationContext();
        // The stream is declared outside the try and starts as null, so the finally block can see
        // it and tell whether opening succeeded.
        InputStream inputStream = null;
        try
        {
            // If the ID has no resource, openRawResource throws Resources.NotFoundException. This
            // runtime exception is handled by neither catch clause, so it reaches the caller after
            // the finally block has run with inputStream still null.
            inputStream = context.getResources().openRawResource(resourceId);
            // The output stream grows as chunks arrive, because the total size is not known before
            // reading.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // A single 1024-byte buffer is reused for every read. Its size changes only how many
            // loop passes are needed, not the bytes returned.
            final byte[] buffer = new byte[1024];
            while (true)
            {
                // read may return fewer bytes than the buffer holds even before the end, so the
                // count it returns, not the buffer length, decides how much is copied. Example: a
                // 2500-byte resource could arrive as 1024, 1024 and 452 bytes, then -1.
                final int size = inputStream.read(buffer);
                // -1 is the only end signal. A short read is not treated as the end, so the loop
                // keeps going until the stream reports exhaustion.
                if (size == -1)
                    break;

                // Only the first size bytes are copied, so stale bytes left from an earlier,
                // longer read never enter the result. In the 2500-byte example, the last write
                // copies 452 bytes.
                outputStream.write(buffer, 0, size);
            }
            // toByteArray builds a new array of exactly the bytes written, 2500 in the example.
            // The return value is computed before the finally block closes the stream.
            return outputStream.toByteArray();
        }
        catch (final IOException e)
        {
            // An IOException from read is logged and mapped to null. Any bytes already gathered
            // are dropped along with the output stream.
            DebugLog.logErrorThrowable("ResourceUtil", "An io error occurred.", e);
            return null;
        }
        catch (final OutOfMemoryError e)
        {
            // OutOfMemoryError can come from the output stream growing its internal array or from
            // the final copy, which needs room for a second copy of the data. It is logged and
            // mapped to null.
            DebugLog.logErrorThrowable("ResourceUtil", "A memory error occurred.", e);
            return null;
        }
        finally
        {
            // Closing gets its own try so that the checked IOException from close is handled here
            // and does not escape the method.
            try
            {
                // This runs on every exit path, including after the IOException and
                // OutOfMemoryError handlers have already chosen null. The stream is null when
                // openRawResource itself failed.
                if (inputStream != null)
                    inputStream.close();
            }
            catch (final IOException e)
            {
                DebugLog.logErrorThrowable("ResourceUtil", "An io error occurred.", e);
                // A return inside finally replaces whatever the try or a catch clause was about to
                // return. A failed close therefore makes the whole call return null, even after
                // every byte was read successfully.
                return null;
            }
        }
    }


    /**
     * Decodes a named image resource into the layout used by getImagePixelsFromBinary: width at
     * index 0, height at index 1, then width * height ARGB ints in row order. It returns null when
     * the name is unknown, when the resource does not decode as an image, or when memory runs out.
     */
    public static int[] getResourceImagePixels(final String resourceName)
    {
        // Same exact-match lookup as in getResourceBinary. The two lookups are separate copies, so
        // any change to how names are resolved has to be made in both.
        final Integer resourceIdBoxed = resourceIdsByName.get(resourceName);
        if (resourceIdBoxed == null)
        {
            DebugLog.logError("ResourceUtil", "Unknown resource name:" + resourceName);
            return null;
        }

        final int resourceId = resourceIdBoxed.intValue();
        // As in getResourceBinary, the application object from getApplication() is dereferenced
        // directly, so it must already be available.
        final Context context = IbisPaintApplication.getApplication().getApplicationContext();
        // Unlike getResourceBinary, there is no stream to manage and no IOException to catch,
        // because decodeResource opens and reads the resource itself.
        try
        {
            final BitmapFactory.Options option = new BitmapFactory.Options();
            // With scaling on, decodeResource would resize the image from the density of the
            // resource variant it found to the device density. Turning it off keeps the stored
            // pixel size of that variant, so a 64 by 64 file yields width 64 and height 64.
            option.inScaled = false;
            // decodeResource signals a decoding failure by returning null, which the next check
            // handles.
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, option);
            // A null bitmap ends the call with null, the same result an unknown name or a memory
            // failure produces.
            if (bitmap == null)
            {
                // The log carries both the name and the numeric ID, so the failing map entry can
                // be identified from the message alone.
                DebugLog.logError("ResourceUtil", "Can't get a bitmap:" + resourceName + "(" + resourceId + ")");
                return null;
            }

            // The dimensions come from the decoded bitmap. With scaling off, they are those of the
            // resource variant that was loaded.
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // The first two elements hold width and height; the pixels follow.
            final int[] pixels = new int[2 + width * height];
            // Example: a 4 by 4 resource gives an array of 2 + 16 = 18 ints, with 4 stored at both
            // index 0 and index 1.
            pixels[0] = width;
            pixels[1] = height;
            // The row stride equals width, so rows follow each other with no gap. The last pixel
            // (3, 3) of the 4 by 4 example lands at index 2 + 3 * 4 + 3 = 17, the final slot of
            // the array.
            bitmap.getPixels(pixels, 2, width, 0, 0, width, height);

            return pixels;
        }
        catch (final OutOfMemoryError e)
        {
            // As in the binary version, an oversized image is logged and reported as null instead
            // of letting the Error propagate.
            DebugLog.logErrorThrowable("ResourceUtil", "A memory error occurred.", e);
            return null;
        }
    }

    /**
     * Returns the string for an R.string ID, resolved through the application context's resources.
     * Unlike the other methods, it takes an ID directly and does not use the name map. Nothing is
     * caught here, so an ID with no string resource throws Resources.NotFoundException to the
     * caller; the method never returns null.
     */
    public static String getResourceString(final int strID)
    {
        return IbisPaintApplication.getApplication().getApplicationContext().getResources().getString(strID);
    }

    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private ResourceUtil()
    {
    }

    /**
     * Maps each accepted name to an Android resource ID and is the only source of valid names for
     * getResourceBinary and getResourceImagePixels. It is filled only in the static block below,
     * and the shown methods only read it afterwards. Class initialization finishes before any
     * static method can run, so every lookup sees the complete map. A second put with an existing
     * key would replace the earlier ID, so each name must stay unique.
     */
    private static Map<String, Integer> resourceIdsByName = new HashMap<String, Integer>();
    /**
     * Runs once, when the class is initialized. Each .dat key maps to an R.raw ID and every other
     * key maps to an R.drawable ID. getResourceImagePixels hands drawable IDs to decodeResource,
     * while getResourceBinary opens either kind through openRawResource.
     */
    static
    {
        // Names ending in _normal, _high and _super are separate keys with separate IDs. Nothing
        // here chooses among them, so the caller must pass the full suffixed name. Some groups,
        // such as parts_tablet, have only _normal and _high keys, and a request for the missing
        // _super name takes the unknown-name path.
        resourceIdsByName.put("alpha_color_slider_background_center_normal.png", R.drawable.alpha_color_slider_background_center_normal);
        resourceIdsByName.put("alpha_color_slider_background_center_high.png", R.drawable.alpha_color_slider_background_center_high);
        resourceIdsByName.put("alpha_color_slider_background_center_super.png", R.drawable.alpha_color_slider_background_center_super);
        resourceIdsByName.put("character_normal.png", R.drawable.character_normal);
        resourceIdsByName.put("character_high.png", R.drawable.character_high);
        resourceIdsByName.put("character_super.png", R.drawable.character_super);
        resourceIdsByName.put("parts_tablet_normal.png", R.drawable.parts_tablet_normal);
        resourceIdsByName.put("parts_tablet_high.png", R.drawable.parts_tablet_high);
        resourceIdsByName.put("parts_phone_normal.png", R.drawable.parts_phone_normal);
        resourceIdsByName.put("parts_phone_high.png", R.drawable.parts_phone_high);
        resourceIdsByName.put("parts_phone_super.png", R.drawable.parts_phone_super);
        resourceIdsByName.put("bg_gray_normal.png", R.drawable.bg_gray_normal);
        resourceIdsByName.put("bg_gray_high.png", R.drawable.bg_gray_high);
        resourceIdsByName.put("bg_gray_super.png", R.drawable.bg_gray_super);
        resourceIdsByName.put("bg_gray_dark_normal.png", R.drawable.bg_gray_dark_normal);
        resourceIdsByName.put("bg_gray_dark_high.png", R.drawable.bg_gray_dark_high);
        resourceIdsByName.put("bg_gray_dark_super.png", R.drawable.bg_gray_dark_super);
        resourceIdsByName.put("bg_pink_normal.png", R.drawable.bg_pink_normal);
        resourceIdsByName.put("bg_pink_high.png", R.drawable.bg_pink_high);
        resourceIdsByName.put("bg_pink_super.png", R.drawable.bg_pink_super);
        // A few names, this one among them, have no suffixed variants, so only the bare name with
        // its extension is accepted.
        resourceIdsByName.put("ibis_paint_icon.png", R.drawable.ibis_paint_icon);
        resourceIdsByName.put("facebook_color_icon_normal.png", R.drawable.facebook_color_icon_normal);
        resourceIdsByName.put("facebook_color_icon_high.png", R.drawable.facebook_color_icon_high);
        resourceIdsByName.put("facebook_color_icon_super.png", R.drawable.facebook_color_icon_super);
        resourceIdsByName.put("facebook_white_icon_normal.png", R.drawable.facebook_white_icon_normal);
        resourceIdsByName.put("facebook_white_icon_high.png", R.drawable.facebook_white_icon_high);
        resourceIdsByName.put("facebook_white_icon_super.png", R.drawable.facebook_white_icon_super);
        resourceIdsByName.put("twitter_color_icon_normal.png", R.drawable.twitter_color_icon_normal);
        resourceIdsByName.put("twitter_color_icon_high.png", R.drawable.twitter_color_icon_high);
        resourceIdsByName.put("twitter_color_icon_super.png", R.drawable.twitter_color_icon_super);
        resourceIdsByName.put("twitter_white_icon_normal.png", R.drawable.twitter_white_icon_normal);
        resourceIdsByName.put("twitter_white_icon_high.png", R.drawable.twitter_white_icon_high);
        resourceIdsByName.put("twitter_white_icon_super.png", R.drawable.twitter_white_icon_super);
        // These two keys are the only ones without a file extension, so callers must pass them
        // exactly as written here. Appending .png would miss the map and return null.
        resourceIdsByName.put("thumbnail_auto_painter", R.drawable.thumbnail_auto_painter);
        resourceIdsByName.put("thumbnail_qr_code_filter", R.drawable.thumbnail_qr_code_filter);
        resourceIdsByName.put("title_logo_normal.png", R.drawable.title_logo_normal);
        resourceIdsByName.put("title_logo_high.png", R.drawable.title_logo_high);
        resourceIdsByName.put("title_logo_super.png", R.drawable.title_logo_super);
        resourceIdsByName.put("title_parts_normal.png", R.drawable.title_parts_normal);
        resourceIdsByName.put("title_parts_high.png", R.drawable.title_parts_high);
        resourceIdsByName.put("title_parts_super.png", R.drawable.title_parts_super);
        resourceIdsByName.put("large_view_tutorial_arrow_normal.png", R.drawable.large_view_tutorial_arrow_normal);
        resourceIdsByName.put("large_view_tutorial_arrow_high.png", R.drawable.large_view_tutorial_arrow_high);
        resourceIdsByName.put("large_view_tutorial_arrow_super.png", R.drawable.large_view_tutorial_arrow_super);
        resourceIdsByName.put("large_view_tutorial_flick_normal.png", R.drawable.large_view_tutorial_flick_normal);
        resourceIdsByName.put("large_view_tutorial_flick_high.png", R.drawable.large_view_tutorial_flick_high);
        resourceIdsByName.put("large_view_tutorial_flick_super.png", R.drawable.large_view_tutorial_flick_super);
        resourceIdsByName.put("brush_pen01.png", R.drawable.brush_pen01);
        resourceIdsByName.put("brush_pen02.png", R.drawable.brush_pen02);
        resourceIdsByName.put("brush_pen02_old.png", R.drawable.brush_pen02_old);
        resourceIdsByName.put("brush_air01.png", R.drawable.brush_air01);
        resourceIdsByName.put("brush_air02.png", R.drawable.brush_air02);
        resourceIdsByName.put("brush_air03.png", R.drawable.brush_air03);
        resourceIdsByName.put("brush_air04.png", R.drawable.brush_air04);
        resourceIdsByName.put("brush_air05.png", R.drawable.brush_air05);
        resourceIdsByName.put("brush_air06.png", R.drawable.brush_air06);
        resourceIdsByName.put("brush_circle01.png", R.drawable.brush_circle01);
        resourceIdsByName.put("brush_circle02.png", R.drawable.brush_circle02);
        resourceIdsByName.put("brush_circle03.png", R.drawable.brush_circle03);
        resourceIdsByName.put("brush_circle04.png", R.drawable.brush_circle04);
        resourceIdsByName.put("brush_circle05.png", R.drawable.brush_circle05);
        resourceIdsByName.put("brush_flat01.png", R.drawable.brush_flat01);
        resourceIdsByName.put("brush_flat02.png", R.drawable.brush_flat02);
        resourceIdsByName.put("brush_flat03.png", R.drawable.brush_flat03);
        resourceIdsByName.put("brush_flat04.png", R.drawable.brush_flat04);
        resourceIdsByName.put("brush_flat05.png", R.drawable.brush_flat05);
        resourceIdsByName.put("brush_air_particle.png", R.drawable.brush_air_particle);
        resourceIdsByName.put("brush_circle_particle.png", R.drawable.brush_circle_particle);
        resourceIdsByName.put("brush_circle_real.png", R.drawable.brush_circle_real);
        resourceIdsByName.put("brush_circle_rough.png", R.drawable.brush_circle_rough);
        resourceIdsByName.put("brush_flat_line.png", R.drawable.brush_flat_line);
        resourceIdsByName.put("brush_flat_real.png", R.drawable.brush_flat_real);
        resourceIdsByName.put("brush_net1.png", R.drawable.brush_net1);
        resourceIdsByName.put("brush_net2.png", R.drawable.brush_net2);
        resourceIdsByName.put("brush_pen_bleed.png", R.drawable.brush_pen_bleed);
        resourceIdsByName.put("brush_water_bleed.png", R.drawable.brush_water_bleed);
        resourceIdsByName.put("brush_water_point.png", R.drawable.brush_water_point);
        resourceIdsByName.put("brush_water_real.png", R.drawable.brush_water_real);
        resourceIdsByName.put("brush_air_particle2.png", R.drawable.brush_air_particle2);
        resourceIdsByName.put("brush_flat_rect.png", R.drawable.brush_flat_rect);
        resourceIdsByName.put("brush_stamp_splash.png", R.drawable.brush_stamp_splash);
        resourceIdsByName.put("brush_stamp_circle.png", R.drawable.brush_stamp_circle);
        resourceIdsByName.put("brush_stamp_flare.png", R.drawable.brush_stamp_flare);
        resourceIdsByName.put("brush_stamp_kira4.png", R.drawable.brush_stamp_kira4);
        resourceIdsByName.put("brush_stamp_kira6.png", R.drawable.brush_stamp_kira6);
        resourceIdsByName.put("brush_stamp_kira8.png", R.drawable.brush_stamp_kira8);
        resourceIdsByName.put("brush_stamp_heart.png", R.drawable.brush_stamp_heart);
        resourceIdsByName.put("brush_stamp_star.png", R.drawable.brush_stamp_star);
        resourceIdsByName.put("brush_stamp_star_r.png", R.drawable.brush_stamp_star_r);
        resourceIdsByName.put("brush_stamp_poly3.png", R.drawable.brush_stamp_poly3);
        resourceIdsByName.put("brush_stamp_poly3b.png", R.drawable.brush_stamp_poly3b);
        resourceIdsByName.put("brush_stamp_poly5.png", R.drawable.brush_stamp_poly5);
        resourceIdsByName.put("brush_stamp_poly6.png", R.drawable.brush_stamp_poly6);
        resourceIdsByName.put("brush_stamp_pcir_i.png", R.drawable.brush_stamp_pcir_i);
        resourceIdsByName.put("brush_stamp_pcir_o.png", R.drawable.brush_stamp_pcir_o);
        resourceIdsByName.put("brush_stamp_ppoly5_i.png", R.drawable.brush_stamp_ppoly5_i);
        resourceIdsByName.put("brush_stamp_ppoly5_o.png", R.drawable.brush_stamp_ppoly5_o);
        // Each pattern shape has keys with a numeric suffix of 4, 6, 8, 12 or 16. pattern_noise
        // has only the 16 key, so any other number with it is an unknown name.
        resourceIdsByName.put("pattern_dot_4.png", R.drawable.pattern_dot_4);
        resourceIdsByName.put("pattern_dot_6.png", R.drawable.pattern_dot_6);
        resourceIdsByName.put("pattern_dot_8.png", R.drawable.pattern_dot_8);
        resourceIdsByName.put("pattern_dot_12.png", R.drawable.pattern_dot_12);
        resourceIdsByName.put("pattern_dot_16.png", R.drawable.pattern_dot_16);
        resourceIdsByName.put("pattern_hori_4.png", R.drawable.pattern_hori_4);
        resourceIdsByName.put("pattern_hori_6.png", R.drawable.pattern_hori_6);
        resourceIdsByName.put("pattern_hori_8.png", R.drawable.pattern_hori_8);
        resourceIdsByName.put("pattern_hori_12.png", R.drawable.pattern_hori_12);
        resourceIdsByName.put("pattern_hori_16.png", R.drawable.pattern_hori_16);
        resourceIdsByName.put("pattern_vert_4.png", R.drawable.pattern_vert_4);
        resourceIdsByName.put("pattern_vert_6.png", R.drawable.pattern_vert_6);
        resourceIdsByName.put("pattern_vert_8.png", R.drawable.pattern_vert_8);
        resourceIdsByName.put("pattern_vert_12.png", R.drawable.pattern_vert_12);
        resourceIdsByName.put("pattern_vert_16.png", R.drawable.pattern_vert_16);
        resourceIdsByName.put("pattern_slashr_4.png", R.drawable.pattern_slashr_4);
        resourceIdsByName.put("pattern_slashr_6.png", R.drawable.pattern_slashr_6);
        resourceIdsByName.put("pattern_slashr_8.png", R.drawable.pattern_slashr_8);
        resourceIdsByName.put("pattern_slashr_12.png", R.drawable.pattern_slashr_12);
        resourceIdsByName.put("pattern_slashr_16.png", R.drawable.pattern_slashr_16);
        resourceIdsByName.put("pattern_slashl_4.png", R.drawable.pattern_slashl_4);
        resourceIdsByName.put("pattern_slashl_6.png", R.drawable.pattern_slashl_6);
        resourceIdsByName.put("pattern_slashl_8.png", R.drawable.pattern_slashl_8);
        resourceIdsByName.put("pattern_slashl_12.png", R.drawable.pattern_slashl_12);
        resourceIdsByName.put("pattern_slashl_16.png", R.drawable.pattern_slashl_16);
        resourceIdsByName.put("pattern_cross_4.png", R.drawable.pattern_cross_4);
        resourceIdsByName.put("pattern_cross_6.png", R.drawable.pattern_cross_6);
        resourceIdsByName.put("pattern_cross_8.png", R.drawable.pattern_cross_8);
        resourceIdsByName.put("pattern_cross_12.png", R.drawable.pattern_cross_12);
        resourceIdsByName.put("pattern_cross_16.png", R.drawable.pattern_cross_16);
        resourceIdsByName.put("pattern_crossx_4.png", R.drawable.pattern_crossx_4);
        resourceIdsByName.put("pattern_crossx_6.png", R.drawable.pattern_crossx_6);
        resourceIdsByName.put("pattern_crossx_8.png", R.drawable.pattern_crossx_8);
        resourceIdsByName.put("pattern_crossx_12.png", R.drawable.pattern_crossx_12);
        resourceIdsByName.put("pattern_crossx_16.png", R.drawable.pattern_crossx_16);
        resourceIdsByName.put("pattern_square_4.png", R.drawable.pattern_square_4);
        resourceIdsByName.put("pattern_square_6.png", R.drawable.pattern_square_6);
        resourceIdsByName.put("pattern_square_8.png", R.drawable.pattern_square_8);
        resourceIdsByName.put("pattern_square_12.png", R.drawable.pattern_square_12);
        resourceIdsByName.put("pattern_square_16.png", R.drawable.pattern_square_16);
        resourceIdsByName.put("pattern_squarex_4.png", R.drawable.pattern_squarex_4);
        resourceIdsByName.put("pattern_squarex_6.png", R.drawable.pattern_squarex_6);
        resourceIdsByName.put("pattern_squarex_8.png", R.drawable.pattern_squarex_8);
        resourceIdsByName.put("pattern_squarex_12.png", R.drawable.pattern_squarex_12);
        resourceIdsByName.put("pattern_squarex_16.png", R.drawable.pattern_squarex_16);
        resourceIdsByName.put("pattern_noise_16.png", R.drawable.pattern_noise_16);
        // These are the first raw entries. Through getResourceBinary, their bytes come back
        // exactly as stored, with no decoding.
        resourceIdsByName.put("anime_day.dat", R.raw.anime_day);
        resourceIdsByName.put("anime_evening.dat", R.raw.anime_evening);
        resourceIdsByName.put("anime_night.dat", R.raw.anime_night);
        resourceIdsByName.put("anime_sparkling00.png", R.drawable.anime_sparkling00);
        resourceIdsByName.put("anime_sparkling01.png", R.drawable.anime_sparkling01);
        resourceIdsByName.put("anime_sparkling02.png", R.drawable.anime_sparkling02);
        resourceIdsByName.put("sheer_circle.png", R.drawable.sheer_circle);
        resourceIdsByName.put("sheer_square.png", R.drawable.sheer_square);
        resourceIdsByName.put("sheer_hex.png", R.drawable.sheer_hex);
        resourceIdsByName.put("sheer_line_thick.png", R.drawable.sheer_line_thick);
        // voronoi_vector.dat and voronoi_vector_for_thumbnail.dat are distinct keys with distinct
        // raw IDs. The lookup never strips suffixes or matches partial names.
        resourceIdsByName.put("voronoi_vector.dat", R.raw.voronoi_vector);
        resourceIdsByName.put("voronoi_vector_for_thumbnail.dat", R.raw.voronoi_vector_for_thumbnail);
        resourceIdsByName.put("brush_pencil_graphite.png", R.drawable.brush_pencil_graphite);
        resourceIdsByName.put("brush_pencil_charcoal.png", R.drawable.brush_pencil_charcoal);
        resourceIdsByName.put("brush_oil_rough.png", R.drawable.brush_oil_rough);
        resourceIdsByName.put("brush_oil_hair.png", R.drawable.brush_oil_hair);
        resourceIdsByName.put("brush_oriental_shan_shui.png", R.drawable.brush_oriental_shan_shui);
        resourceIdsByName.put("brush_flat_five_lines.png", R.drawable.brush_flat_five_lines);
        resourceIdsByName.put("brush_chalk_charcoal.png", R.drawable.brush_chalk_charcoal);
        resourceIdsByName.put("brush_chalk_pastel_hard.png", R.drawable.brush_chalk_pastel_hard);
        resourceIdsByName.put("brush_chalk_pastel_soft.png", R.drawable.brush_chalk_pastel_soft);
        resourceIdsByName.put("brush_chalk_crayon.png", R.drawable.brush_chalk_crayon);
        resourceIdsByName.put("brush_chalk_hard.png", R.drawable.brush_chalk_hard);
        resourceIdsByName.put("brush_net3.png", R.drawable.brush_net3);
        resourceIdsByName.put("brush_net4.png", R.drawable.brush_net4);
        resourceIdsByName.put("brush_net_rope.png", R.drawable.brush_net_rope);
        resourceIdsByName.put("brush_net_flash.png", R.drawable.brush_net_flash);
        resourceIdsByName.put("brush_net_wedge.png", R.drawable.brush_net_wedge);
        resourceIdsByName.put("brush_net_pile.png", R.drawable.brush_net_pile);
        resourceIdsByName.put("brush_net_speed.png", R.drawable.brush_net_speed);
        resourceIdsByName.put("brush_stamp_eighth_note.png", R.drawable.brush_stamp_eighth_note);
        resourceIdsByName.put("brush_stamp_doublet_note.png", R.drawable.brush_stamp_doublet_note);
        resourceIdsByName.put("brush_stamp_snow1.png", R.drawable.brush_stamp_snow1);
        resourceIdsByName.put("brush_stamp_snow2.png", R.drawable.brush_stamp_snow2);
        resourceIdsByName.put("brush_stamp_flower1.png", R.drawable.brush_stamp_flower1);
        resourceIdsByName.put("brush_stamp_flower1o.png", R.drawable.brush_stamp_flower1o);
        resourceIdsByName.put("brush_stamp_flower2.png", R.drawable.brush_stamp_flower2);
        resourceIdsByName.put("brush_stamp_flower2o.png", R.drawable.brush_stamp_flower2o);
        resourceIdsByName.put("brush_stamp_flower3.png", R.drawable.brush_stamp_flower3);
        resourceIdsByName.put("brush_stamp_flower3o.png", R.drawable.brush_stamp_flower3o);
        resourceIdsByName.put("brush_stamp_flower4.png", R.drawable.brush_stamp_flower4);
        resourceIdsByName.put("brush_stamp_flower4o.png", R.drawable.brush_stamp_flower4o);
        resourceIdsByName.put("brush_stamp_flower5.png", R.drawable.brush_stamp_flower5);
        resourceIdsByName.put("brush_stamp_flower5o.png", R.drawable.brush_stamp_flower5o);
        resourceIdsByName.put("brush_stamp_flower6.png", R.drawable.brush_stamp_flower6);
        resourceIdsByName.put("brush_stamp_flower6o.png", R.drawable.brush_stamp_flower6o);
        resourceIdsByName.put("brush_stamp_flower7.png", R.drawable.brush_stamp_flower7);
        resourceIdsByName.put("brush_stamp_flower7o.png", R.drawable.brush_stamp_flower7o);
        resourceIdsByName.put("brush_stamp_flower8.png", R.drawable.brush_stamp_flower8);
        resourceIdsByName.put("brush_stamp_flower8o.png", R.drawable.brush_stamp_flower8o);
        resourceIdsByName.put("brush_stamp_leaf1.png", R.drawable.brush_stamp_leaf1);
        resourceIdsByName.put("brush_stamp_leaf1o.png", R.drawable.brush_stamp_leaf1o);
        resourceIdsByName.put("brush_stamp_leaf2.png", R.drawable.brush_stamp_leaf2);
        resourceIdsByName.put("brush_stamp_leaf2o.png", R.drawable.brush_stamp_leaf2o);
        resourceIdsByName.put("brush_stamp_leaf3.png", R.drawable.brush_stamp_leaf3);
        resourceIdsByName.put("brush_stamp_leaf3o.png", R.drawable.brush_stamp_leaf3o);
        resourceIdsByName.put("brush_stamp_leaf4.png", R.drawable.brush_stamp_leaf4);
        resourceIdsByName.put("brush_stamp_leaf4o.png", R.drawable.brush_stamp_leaf4o);
        resourceIdsByName.put("brush_stamp_leaf5.png", R.drawable.brush_stamp_leaf5);
        resourceIdsByName.put("brush_stamp_leaf5o.png", R.drawable.brush_stamp_leaf5o);
        resourceIdsByName.put("brush_net_chain.png", R.drawable.brush_net_chain);
        resourceIdsByName.put("brush_net_lace.png", R.drawable.brush_net_lace);
        resourceIdsByName.put("brush_pen_fade.png", R.drawable.brush_pen_fade);
        resourceIdsByName.put("brush_stamp_feather.png", R.drawable.brush_stamp_feather);
        resourceIdsByName.put("brush_stamp_gear_wheel01.png", R.drawable.brush_stamp_gear_wheel01);
        resourceIdsByName.put("brush_stamp_gear_wheel01o.png", R.drawable.brush_stamp_gear_wheel01o);
        resourceIdsByName.put("brush_stamp_gear_wheel02.png", R.drawable.brush_stamp_gear_wheel02);
        resourceIdsByName.put("brush_stamp_gear_wheel02o.png", R.drawable.brush_stamp_gear_wheel02o);
        resourceIdsByName.put("brush_stamp_hexagram1.png", R.drawable.brush_stamp_hexagram1);
        resourceIdsByName.put("brush_stamp_hexagram2.png", R.drawable.brush_stamp_hexagram2);
        resourceIdsByName.put("brush_stamp_hexagram3.png", R.drawable.brush_stamp_hexagram3);
        resourceIdsByName.put("brush_stamp_pentagram1.png", R.drawable.brush_stamp_pentagram1);
        resourceIdsByName.put("brush_stamp_pentagram2.png", R.drawable.brush_stamp_pentagram2);
        resourceIdsByName.put("brush_stamp_pentagram3.png", R.drawable.brush_stamp_pentagram3);
        resourceIdsByName.put("brush_stamp_pinwheel.png", R.drawable.brush_stamp_pinwheel);
        resourceIdsByName.put("brush_stamp_pinwheel_o.png", R.drawable.brush_stamp_pinwheel_o);
        resourceIdsByName.put("brush_stamp_spider_net.png", R.drawable.brush_stamp_spider_net);
        resourceIdsByName.put("brush_stamp_square.png", R.drawable.brush_stamp_square);
        resourceIdsByName.put("brush_stamp_swallowtail.png", R.drawable.brush_stamp_swallowtail);
        resourceIdsByName.put("brush_stamp_waterwheel.png", R.drawable.brush_stamp_waterwheel);
        resourceIdsByName.put("brush_stamp_waterwheel_o.png", R.drawable.brush_stamp_waterwheel_o);
        resourceIdsByName.put("brush_flat_calligraphy.png", R.drawable.brush_flat_calligraphy);
        resourceIdsByName.put("brush_stamp_kira_diamond.png", R.drawable.brush_stamp_kira_diamond);
        resourceIdsByName.put("brush_stamp_kira_diamond_o.png", R.drawable.brush_stamp_kira_diamond_o);
        resourceIdsByName.put("brush_stamp_diamond_real_top.png", R.drawable.brush_stamp_diamond_real_top);
        resourceIdsByName.put("brush_stamp_diamond_real_side.png", R.drawable.brush_stamp_diamond_real_side);
        resourceIdsByName.put("brush_stamp_diamond_icon.png", R.drawable.brush_stamp_diamond_icon);
        resourceIdsByName.put("brush_stamp_queen_crown.png", R.drawable.brush_stamp_queen_crown);
        resourceIdsByName.put("brush_stamp_queen_crown_o.png", R.drawable.brush_stamp_queen_crown_o);
        resourceIdsByName.put("brush_stamp_king_crown.png", R.drawable.brush_stamp_king_crown);
        resourceIdsByName.put("brush_stamp_king_crown_o.png", R.drawable.brush_stamp_king_crown_o);
        resourceIdsByName.put("brush_stamp_drop.png", R.drawable.brush_stamp_drop);
        resourceIdsByName.put("brush_stamp_drop_o.png", R.drawable.brush_stamp_drop_o);
        resourceIdsByName.put("brush_stamp_dragonfly.png", R.drawable.brush_stamp_dragonfly);
        resourceIdsByName.put("brush_stamp_dragonfly_o.png", R.drawable.brush_stamp_dragonfly_o);
        resourceIdsByName.put("brush_stamp_grass1.png", R.drawable.brush_stamp_grass1);
        resourceIdsByName.put("brush_stamp_grass2.png", R.drawable.brush_stamp_grass2);
        resourceIdsByName.put("brush_stamp_grass3.png", R.drawable.brush_stamp_grass3);
        resourceIdsByName.put("brush_stamp_grass4.png", R.drawable.brush_stamp_grass4);
        resourceIdsByName.put("brush_stamp_grass5.png", R.drawable.brush_stamp_grass5);
        resourceIdsByName.put("brush_stamp_grass6.png", R.drawable.brush_stamp_grass6);
        resourceIdsByName.put("brush_stamp_grass7.png", R.drawable.brush_stamp_grass7);
        // The brush_color keys all end in .dat and map to raw IDs, while the plain brush keys
        // around them end in .png and map to drawables. A .png key and a .dat key can share most
        // of their name without clashing, as brush_stamp_grass1.png and brush_color_grass1.dat do.
        resourceIdsByName.put("brush_color_one_stroke_dragon.dat", R.raw.brush_color_one_stroke_dragon);
        resourceIdsByName.put("brush_stamp_cat_footprint_one.png", R.drawable.brush_stamp_cat_footprint_one);
        resourceIdsByName.put("brush_stamp_cat_footprint_one_o.png", R.drawable.brush_stamp_cat_footprint_one_o);
        resourceIdsByName.put("brush_stamp_cat_footprints_both.png", R.drawable.brush_stamp_cat_footprints_both);
        resourceIdsByName.put("brush_stamp_cat_footprints_both_o.png", R.drawable.brush_stamp_cat_footprints_both_o);
        resourceIdsByName.put("brush_color_pasta01.dat", R.raw.brush_color_pasta01);
        resourceIdsByName.put("brush_color_pasta02.dat", R.raw.brush_color_pasta02);
        resourceIdsByName.put("brush_color_pasta03.dat", R.raw.brush_color_pasta03);
        resourceIdsByName.put("brush_color_pasta04.dat", R.raw.brush_color_pasta04);
        resourceIdsByName.put("brush_color_beads.dat", R.raw.brush_color_beads);
        resourceIdsByName.put("brush_color_hose_shading.dat", R.raw.brush_color_hose_shading);
        resourceIdsByName.put("brush_color_rainbow.dat", R.raw.brush_color_rainbow);
        resourceIdsByName.put("brush_color_glitter01.dat", R.raw.brush_color_glitter01);
        resourceIdsByName.put("brush_color_glitter02.dat", R.raw.brush_color_glitter02);
        resourceIdsByName.put("brush_color_glitter03.dat", R.raw.brush_color_glitter03);
        resourceIdsByName.put("brush_color_glitter04.dat", R.raw.brush_color_glitter04);
        resourceIdsByName.put("brush_color_glitter05.dat", R.raw.brush_color_glitter05);
        resourceIdsByName.put("brush_color_glitter06.dat", R.raw.brush_color_glitter06);
        resourceIdsByName.put("brush_color_bone.dat", R.raw.brush_color_bone);
        resourceIdsByName.put("brush_color_net_rope1.dat", R.raw.brush_color_net_rope1);
        resourceIdsByName.put("brush_color_net_rope2.dat", R.raw.brush_color_net_rope2);
        resourceIdsByName.put("brush_color_ripple_marks.dat", R.raw.brush_color_ripple_marks);
        resourceIdsByName.put("brush_color_outline01.dat", R.raw.brush_color_outline01);
        resourceIdsByName.put("brush_color_outline02.dat", R.raw.brush_color_outline02);
        resourceIdsByName.put("brush_color_outline03.dat", R.raw.brush_color_outline03);
        resourceIdsByName.put("brush_color_stitch01.dat", R.raw.brush_color_stitch01);
        resourceIdsByName.put("brush_color_stitch02.dat", R.raw.brush_color_stitch02);
        resourceIdsByName.put("brush_color_stitch03.dat", R.raw.brush_color_stitch03);
        resourceIdsByName.put("brush_color_stitch04.dat", R.raw.brush_color_stitch04);
        resourceIdsByName.put("brush_color_stitch05.dat", R.raw.brush_color_stitch05);
        resourceIdsByName.put("brush_fur01.png", R.drawable.brush_fur01);
        resourceIdsByName.put("brush_points01.png", R.drawable.brush_points01);
        resourceIdsByName.put("brush_points02.png", R.drawable.brush_points02);
        resourceIdsByName.put("brush_points03.png", R.drawable.brush_points03);
        resourceIdsByName.put("brush_points04.png", R.drawable.brush_points04);
        resourceIdsByName.put("brush_chalk01.png", R.drawable.brush_chalk01);
        resourceIdsByName.put("brush_chalk02.png", R.drawable.brush_chalk02);
        resourceIdsByName.put("brush_color_impressionism01.dat", R.raw.brush_color_impressionism01);
        resourceIdsByName.put("brush_color_impressionism02.dat", R.raw.brush_color_impressionism02);
        resourceIdsByName.put("brush_oil_line_soft.png", R.drawable.brush_oil_line_soft);
        resourceIdsByName.put("brush_oil_line_hard.png", R.drawable.brush_oil_line_hard);
        resourceIdsByName.put("brush_color_knitting01.dat", R.raw.brush_color_knitting01);
        resourceIdsByName.put("brush_color_glitter_heart.dat", R.raw.brush_color_glitter_heart);
        resourceIdsByName.put("brush_sputtering01.png", R.drawable.brush_sputtering01);
        resourceIdsByName.put("brush_sputtering02.png", R.drawable.brush_sputtering02);
        resourceIdsByName.put("brush_gauze01.png", R.drawable.brush_gauze01);
        resourceIdsByName.put("brush_color_light01.dat", R.raw.brush_color_light01);
        resourceIdsByName.put("brush_light02.png", R.drawable.brush_light02);
        resourceIdsByName.put("brush_color_hair_light.dat", R.raw.brush_color_hair_light);
        resourceIdsByName.put("brush_color_hair_dark.dat", R.raw.brush_color_hair_dark);
        resourceIdsByName.put("brush_pierced.png", R.drawable.brush_pierced);
        resourceIdsByName.put("brush_color_braid_white.dat", R.raw.brush_color_braid_white);
        resourceIdsByName.put("brush_color_braid_pale.dat", R.raw.brush_color_braid_pale);
        resourceIdsByName.put("brush_color_braid_light.dat", R.raw.brush_color_braid_light);
        resourceIdsByName.put("brush_color_braid_vivid.dat", R.raw.brush_color_braid_vivid);
        resourceIdsByName.put("brush_color_braid_dark.dat", R.raw.brush_color_braid_dark);
        resourceIdsByName.put("brush_clouds01.png", R.drawable.brush_clouds01);
        resourceIdsByName.put("brush_clouds02.png", R.drawable.brush_clouds02);
        resourceIdsByName.put("brush_clouds03.png", R.drawable.brush_clouds03);
        resourceIdsByName.put("brush_color_cube.dat", R.raw.brush_color_cube);
        resourceIdsByName.put("brush_color_fastener.dat", R.raw.brush_color_fastener);
        resourceIdsByName.put("brush_color_prism.dat", R.raw.brush_color_prism);
        resourceIdsByName.put("brush_color_three_strand_braid.dat", R.raw.brush_color_three_strand_braid);
        resourceIdsByName.put("brush_color_three_strand_braid_o.dat", R.raw.brush_color_three_strand_braid_o);
        resourceIdsByName.put("brush_color_four_strand_braid.dat", R.raw.brush_color_four_strand_braid);
        resourceIdsByName.put("brush_color_four_strand_braid_o.dat", R.raw.brush_color_four_strand_braid_o);
        resourceIdsByName.put("brush_color_grass1.dat", R.raw.brush_color_grass1);
        resourceIdsByName.put("brush_color_grass2.dat", R.raw.brush_color_grass2);
        resourceIdsByName.put("brush_color_grass3.dat", R.raw.brush_color_grass3);
        resourceIdsByName.put("brush_color_grass4.dat", R.raw.brush_color_grass4);
        resourceIdsByName.put("brush_color_grass5.dat", R.raw.brush_color_grass5);
        resourceIdsByName.put("brush_color_grass6.dat", R.raw.brush_color_grass6);
        resourceIdsByName.put("brush_color_grass7.dat", R.raw.brush_color_grass7);
        resourceIdsByName.put("brush_stamp_leaves1.png", R.drawable.brush_stamp_leaves1);
        resourceIdsByName.put("brush_stamp_leaves2.png", R.drawable.brush_stamp_leaves2);
        resourceIdsByName.put("brush_color_leaf1.dat", R.raw.brush_color_leaf1);
        resourceIdsByName.put("brush_color_tree1.dat", R.raw.brush_color_tree1);
        resourceIdsByName.put("brush_color_tree2.dat", R.raw.brush_color_tree2);
        resourceIdsByName.put("brush_color_trunk1.dat", R.raw.brush_color_trunk1);
        resourceIdsByName.put("brush_color_chain02.dat", R.raw.brush_color_chain02);
        resourceIdsByName.put("brush_color_chain02o.dat", R.raw.brush_color_chain02o);
        resourceIdsByName.put("brush_color_chain03.dat", R.raw.brush_color_chain03);
        resourceIdsByName.put("brush_color_chain03o.dat", R.raw.brush_color_chain03o);
        resourceIdsByName.put("brush_color_chain04.dat", R.raw.brush_color_chain04);
        resourceIdsByName.put("brush_color_chain04o.dat", R.raw.brush_color_chain04o);
        resourceIdsByName.put("brush_color_chain05.dat", R.raw.brush_color_chain05);
        resourceIdsByName.put("brush_color_chain05o.dat", R.raw.brush_color_chain05o);
        resourceIdsByName.put("brush_color_chain06.dat", R.raw.brush_color_chain06);
        resourceIdsByName.put("brush_color_chain06o.dat", R.raw.brush_color_chain06o);
        resourceIdsByName.put("brush_color_chain07.dat", R.raw.brush_color_chain07);
        resourceIdsByName.put("brush_color_chain07o.dat", R.raw.brush_color_chain07o);
        resourceIdsByName.put("brush_color_chain08.dat", R.raw.brush_color_chain08);
        resourceIdsByName.put("brush_color_chain08o.dat", R.raw.brush_color_chain08o);
        resourceIdsByName.put("one_dot.png", R.drawable.one_dot);
        // The paper_texture keys are numbered 01 to 21 here, with 22 to 25 added further down. The
        // zero padding is part of the key, so paper_texture_1.png is an unknown name.
        resourceIdsByName.put("paper_texture_01.png", R.drawable.paper_texture_01);
        resourceIdsByName.put("paper_texture_02.png", R.drawable.paper_texture_02);
        resourceIdsByName.put("paper_texture_03.png", R.drawable.paper_texture_03);
        resourceIdsByName.put("paper_texture_04.png", R.drawable.paper_texture_04);
        resourceIdsByName.put("paper_texture_05.png", R.drawable.paper_texture_05);
        resourceIdsByName.put("paper_texture_06.png", R.drawable.paper_texture_06);
        resourceIdsByName.put("paper_texture_07.png", R.drawable.paper_texture_07);
        resourceIdsByName.put("paper_texture_08.png", R.drawable.paper_texture_08);
        resourceIdsByName.put("paper_texture_09.png", R.drawable.paper_texture_09);
        resourceIdsByName.put("paper_texture_10.png", R.drawable.paper_texture_10);
        resourceIdsByName.put("paper_texture_11.png", R.drawable.paper_texture_11);
        resourceIdsByName.put("paper_texture_12.png", R.drawable.paper_texture_12);
        resourceIdsByName.put("paper_texture_13.png", R.drawable.paper_texture_13);
        resourceIdsByName.put("paper_texture_14.png", R.drawable.paper_texture_14);
        resourceIdsByName.put("paper_texture_15.png", R.drawable.paper_texture_15);
        resourceIdsByName.put("paper_texture_16.png", R.drawable.paper_texture_16);
        resourceIdsByName.put("paper_texture_17.png", R.drawable.paper_texture_17);
        resourceIdsByName.put("paper_texture_18.png", R.drawable.paper_texture_18);
        resourceIdsByName.put("paper_texture_19.png", R.drawable.paper_texture_19);
        resourceIdsByName.put("paper_texture_20.png", R.drawable.paper_texture_20);
        resourceIdsByName.put("paper_texture_21.png", R.drawable.paper_texture_21);
        // The paper_digital keys carry two zero-padded numbers. Groups 04 and 08 run to 21 and 20
        // entries, group 06 runs to 14, and groups 05 and 07 each have a single 01 entry.
        resourceIdsByName.put("paper_digital_04_01.png", R.drawable.paper_digital_04_01);
        resourceIdsByName.put("paper_digital_04_02.png", R.drawable.paper_digital_04_02);
        resourceIdsByName.put("paper_digital_04_03.png", R.drawable.paper_digital_04_03);
        resourceIdsByName.put("paper_digital_04_04.png", R.drawable.paper_digital_04_04);
        resourceIdsByName.put("paper_digital_04_05.png", R.drawable.paper_digital_04_05);
        resourceIdsByName.put("paper_digital_04_06.png", R.drawable.paper_digital_04_06);
        resourceIdsByName.put("paper_digital_04_07.png", R.drawable.paper_digital_04_07);
        resourceIdsByName.put("paper_digital_04_08.png", R.drawable.paper_digital_04_08);
        resourceIdsByName.put("paper_digital_04_09.png", R.drawable.paper_digital_04_09);
        resourceIdsByName.put("paper_digital_04_10.png", R.drawable.paper_digital_04_10);
        resourceIdsByName.put("paper_digital_04_11.png", R.drawable.paper_digital_04_11);
        resourceIdsByName.put("paper_digital_04_12.png", R.drawable.paper_digital_04_12);
        resourceIdsByName.put("paper_digital_04_13.png", R.drawable.paper_digital_04_13);
        resourceIdsByName.put("paper_digital_04_14.png", R.drawable.paper_digital_04_14);
        resourceIdsByName.put("paper_digital_04_15.png", R.drawable.paper_digital_04_15);
        resourceIdsByName.put("paper_digital_04_16.png", R.drawable.paper_digital_04_16);
        resourceIdsByName.put("paper_digital_04_17.png", R.drawable.paper_digital_04_17);
        resourceIdsByName.put("paper_digital_04_18.png", R.drawable.paper_digital_04_18);
        resourceIdsByName.put("paper_digital_04_19.png", R.drawable.paper_digital_04_19);
        resourceIdsByName.put("paper_digital_04_20.png", R.drawable.paper_digital_04_20);
        resourceIdsByName.put("paper_digital_04_21.png", R.drawable.paper_digital_04_21);
        resourceIdsByName.put("paper_digital_05_01.png", R.drawable.paper_digital_05_01);
        resourceIdsByName.put("paper_digital_06_01.png", R.drawable.paper_digital_06_01);
        resourceIdsByName.put("paper_digital_06_02.png", R.drawable.paper_digital_06_02);
        resourceIdsByName.put("paper_digital_06_03.png", R.drawable.paper_digital_06_03);
        resourceIdsByName.put("paper_digital_06_04.png", R.drawable.paper_digital_06_04);
        resourceIdsByName.put("paper_digital_06_05.png", R.drawable.paper_digital_06_05);
        resourceIdsByName.put("paper_digital_06_06.png", R.drawable.paper_digital_06_06);
        resourceIdsByName.put("paper_digital_06_07.png", R.drawable.paper_digital_06_07);
        resourceIdsByName.put("paper_digital_06_08.png", R.drawable.paper_digital_06_08);
        resourceIdsByName.put("paper_digital_06_09.png", R.drawable.paper_digital_06_09);
        resourceIdsByName.put("paper_digital_06_10.png", R.drawable.paper_digital_06_10);
        resourceIdsByName.put("paper_digital_06_11.png", R.drawable.paper_digital_06_11);
        resourceIdsByName.put("paper_digital_06_12.png", R.drawable.paper_digital_06_12);
        resourceIdsByName.put("paper_digital_06_13.png", R.drawable.paper_digital_06_13);
        resourceIdsByName.put("paper_digital_06_14.png", R.drawable.paper_digital_06_14);
        resourceIdsByName.put("paper_digital_07_01.png", R.drawable.paper_digital_07_01);
        resourceIdsByName.put("paper_digital_08_01.png", R.drawable.paper_digital_08_01);
        resourceIdsByName.put("paper_digital_08_02.png", R.drawable.paper_digital_08_02);
        resourceIdsByName.put("paper_digital_08_03.png", R.drawable.paper_digital_08_03);
        resourceIdsByName.put("paper_digital_08_04.png", R.drawable.paper_digital_08_04);
        resourceIdsByName.put("paper_digital_08_05.png", R.drawable.paper_digital_08_05);
        resourceIdsByName.put("paper_digital_08_06.png", R.drawable.paper_digital_08_06);
        resourceIdsByName.put("paper_digital_08_07.png", R.drawable.paper_digital_08_07);
        resourceIdsByName.put("paper_digital_08_08.png", R.drawable.paper_digital_08_08);
        resourceIdsByName.put("paper_digital_08_09.png", R.drawable.paper_digital_08_09);
        resourceIdsByName.put("paper_digital_08_10.png", R.drawable.paper_digital_08_10);
        resourceIdsByName.put("paper_digital_08_11.png", R.drawable.paper_digital_08_11);
        resourceIdsByName.put("paper_digital_08_12.png", R.drawable.paper_digital_08_12);
        resourceIdsByName.put("paper_digital_08_13.png", R.drawable.paper_digital_08_13);
        resourceIdsByName.put("paper_digital_08_14.png", R.drawable.paper_digital_08_14);
        resourceIdsByName.put("paper_digital_08_15.png", R.drawable.paper_digital_08_15);
        resourceIdsByName.put("paper_digital_08_16.png", R.drawable.paper_digital_08_16);
        resourceIdsByName.put("paper_digital_08_17.png", R.drawable.paper_digital_08_17);
        resourceIdsByName.put("paper_digital_08_18.png", R.drawable.paper_digital_08_18);
        resourceIdsByName.put("paper_digital_08_19.png", R.drawable.paper_digital_08_19);
        resourceIdsByName.put("paper_digital_08_20.png", R.drawable.paper_digital_08_20);
        resourceIdsByName.put("paper_digital_special_01.png", R.drawable.paper_digital_special_01);
        resourceIdsByName.put("paper_digital_special_02.png", R.drawable.paper_digital_special_02);
        resourceIdsByName.put("paper_texture_22.png", R.drawable.paper_texture_22);
        resourceIdsByName.put("paper_texture_23.png", R.drawable.paper_texture_23);
        resourceIdsByName.put("paper_texture_24.png", R.drawable.paper_texture_24);
        resourceIdsByName.put("paper_texture_25.png", R.drawable.paper_texture_25);
        // The blurring keys run brush 01 to 18, circle 01 to 05, cross 01 to 02, and radial and
        // wave 01 to 03. Like the other numbered names, they must be passed zero-padded.
        resourceIdsByName.put("blurring_brush_01.png", R.drawable.blurring_brush_01);
        resourceIdsByName.put("blurring_brush_02.png", R.drawable.blurring_brush_02);
        resourceIdsByName.put("blurring_brush_03.png", R.drawable.blurring_brush_03);
        resourceIdsByName.put("blurring_brush_04.png", R.drawable.blurring_brush_04);
        resourceIdsByName.put("blurring_brush_05.png", R.drawable.blurring_brush_05);
        resourceIdsByName.put("blurring_brush_06.png", R.drawable.blurring_brush_06);
        resourceIdsByName.put("blurring_brush_07.png", R.drawable.blurring_brush_07);
        resourceIdsByName.put("blurring_brush_08.png", R.drawable.blurring_brush_08);
        resourceIdsByName.put("blurring_brush_09.png", R.drawable.blurring_brush_09);
        resourceIdsByName.put("blurring_brush_10.png", R.drawable.blurring_brush_10);
        resourceIdsByName.put("blurring_brush_11.png", R.drawable.blurring_brush_11);
        resourceIdsByName.put("blurring_brush_12.png", R.drawable.blurring_brush_12);
        resourceIdsByName.put("blurring_brush_13.png", R.drawable.blurring_brush_13);
        resourceIdsByName.put("blurring_brush_14.png", R.drawable.blurring_brush_14);
        resourceIdsByName.put("blurring_brush_15.png", R.drawable.blurring_brush_15);
        resourceIdsByName.put("blurring_brush_16.png", R.drawable.blurring_brush_16);
        resourceIdsByName.put("blurring_brush_17.png", R.drawable.blurring_brush_17);
        resourceIdsByName.put("blurring_brush_18.png", R.drawable.blurring_brush_18);
        resourceIdsByName.put("blurring_circle_01.png", R.drawable.blurring_circle_01);
        resourceIdsByName.put("blurring_circle_02.png", R.drawable.blurring_circle_02);
        resourceIdsByName.put("blurring_circle_03.png", R.drawable.blurring_circle_03);
        resourceIdsByName.put("blurring_circle_04.png", R.drawable.blurring_circle_04);
        resourceIdsByName.put("blurring_circle_05.png", R.drawable.blurring_circle_05);
        resourceIdsByName.put("blurring_cross_01.png", R.drawable.blurring_cross_01);
        resourceIdsByName.put("blurring_cross_02.png", R.drawable.blurring_cross_02);
        resourceIdsByName.put("blurring_radial_01.png", R.drawable.blurring_radial_01);
        resourceIdsByName.put("blurring_radial_02.png", R.drawable.blurring_radial_02);
        resourceIdsByName.put("blurring_radial_03.png", R.drawable.blurring_radial_03);
        resourceIdsByName.put("blurring_wave_01.png", R.drawable.blurring_wave_01);
        resourceIdsByName.put("blurring_wave_02.png", R.drawable.blurring_wave_02);
        resourceIdsByName.put("blurring_wave_03.png", R.drawable.blurring_wave_03);

        // This is called after the last put, so it receives the fully populated map. It is passed
        // the map object itself, the same one later lookups read.
        MetricSink.report(resourceIdsByName);
    }
}
