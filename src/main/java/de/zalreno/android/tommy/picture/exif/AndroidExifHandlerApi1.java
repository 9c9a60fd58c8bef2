/*
 * Copies the EXIF data of a source JPEG into a target JPEG and reads the capture date of a
 * picture. patchExifData reads the source's segments into a SegmentDataPatcher through a
 * SegmentReader, quietly does nothing unless an APP1 segment with an Exif header is present,
 * parses its directory, updates the size tags to the target's dimensions and injects the segment
 * into the target. getExifDate reads the original capture time with ExifInterface and gives null
 * whenever it is absent or unreadable.
 */
package de.zalreno.android.tommy.picture.exif;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.ExifHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * EXIF handler transferring the APP1 segment with {@link SegmentReader}, {@link SegmentDataPatcher} and
 * {@link MetadataInjector}, and reading dates with Android's {@link ExifInterface}.
 */
@ApiVersion(1)
@Component(ExifHandler.class)
@Named("DefaultAndroid")
@Singleton
public class AndroidExifHandlerApi1 implements ExifHandler {

    /**
     * Format of the EXIF dates (local time of the camera).
     */
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    @Override
    public void patchExifData(final String sourceFile, final String targetFile) throws TommyException {
        try {
            final SegmentReader reader = new SegmentReader(new SegmentDataPatcher());
            reader.readSegments(new File(sourceFile));
            // An APP1 segment that holds other data (XMP) is no EXIF data either.
            if (!reader.getPatcher().containsSegment(SegmentDataPatcher.SEGMENT_APP1)
                    || !"Exif\0\0".equals(reader.getPatcher().getString(4, 6))) {
                return;
            }
            // The directory is parsed only after the header check, so XMP data or a missing APP1
            // segment never gets here.
            reader.parseExifDirectory();
            // Only the bounds of the target are decoded, without pixel memory, so the size tags
            // can carry the target's own dimensions, which differ from the source's after scaling.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(targetFile, options);
            reader.getPatcher().patchExifSize(options.outWidth, options.outHeight);
            MetadataInjector.injectAPP1(new File(targetFile), reader);
        } catch (Exception e) {
            // Any failure, runtime exceptions included, is wrapped with the source path.
            throw new TommyException("Error while transferring exif data (source: " + sourceFile + ").", e);
        }
    }

    @Override
    public Long getExifDate(final String path) {
        try {
            final String date = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // Locale.US keeps digit parsing independent of the device locale, and the zoneless
            // format reads the time in the device's default time zone.
            return date == null ? null : new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (Exception e) {
            return null;
        }
    }
}
