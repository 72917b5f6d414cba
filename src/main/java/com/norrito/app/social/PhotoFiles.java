/*
 * Opens the image behind the uri twice. The first pass reads only its size, to pick a power-of-two
 * sample size; the second decodes it at that reduced size. The result is then scaled so its longer
 * edge is at most the limit and encoded as JPEG bytes. Unreadable or undecodable input, and a
 * failed compression, each surface as an IOException.
 */
package com.norrito.app.social;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Turns a picture behind a uri into a JPEG small enough to upload. */
public final class PhotoFiles {
    private static final int PHOTO_EDGE = 1600;
    private static final int AVATAR_EDGE = 480;

    private PhotoFiles() {}

    /** The longer edge is brought down to 1600 px, or 480 px for an avatar. */
    public static byte[] compress(ContentResolver resolver, Uri uri, boolean avatar) throws IOException {
        // Avatars get the smaller limit and, below, the lower JPEG quality (80 versus 85).
        int edge = avatar ? AVATAR_EDGE : PHOTO_EDGE;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels. It consumes the stream, which is why the uri
        // is opened again for the real decode.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = open(resolver, uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        // When the bounds decode cannot read an image, the outWidth and outHeight it reports are
        // not positive, so the result is rejected here.
        if (longer <= 0) throw new IOException("Not a picture");
        // The sample size doubles while halving again still leaves at least the limit. For a 4000
        // px photo with limit 1600: 4000/2=2000 qualifies, 4000/4=1000 does not, so it decodes at
        // 2 (about 2000 px). An avatar with limit 480 stops at 8, since 4000/8=500 still reaches
        // 480.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at a power-of-two reduction keeps large camera photos out of memory.
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= edge) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream input = open(resolver, uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IOException("Not a picture");
        // Capped at 1 so small images are never enlarged. In the 2000 px example the scale is
        // 1600/2000=0.8.
        float scale = Math.min(1f, edge / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max(1, …) stops a very thin image from rounding one side down to zero pixels.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, avatar ? 80 : 85, output)) {
            throw new IOException("Cannot compress picture");
        }
        return output.toByteArray();
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream input = resolver.openInputStream(uri);
        if (input == null) throw new IOException("Cannot open picture");
        return input;
    }
}
