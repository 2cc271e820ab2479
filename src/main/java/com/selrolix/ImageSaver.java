/*
 * Saves one camera frame as a rotated JPEG. run() plays a shutter click when a sound is set, then
 * copies the Y, V and U planes of the Image into one NV21 array. It compresses that array to an
 * intermediate JPEG at quality 50, decodes it to a Bitmap, rotates it 90 degrees and writes it to
 * the target file at quality 100. The Image is closed in the finally block once writing has been
 * attempted.
 */
package com.selrolix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaActionSound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class ImageSaver implements Runnable {
    /**
     * Shared by every saver; while it is null, run() plays no click.
     */
    static private MediaActionSound shutterSound = null;

    private Image image;
    private File file;
    private SaveCallback listener;

    interface SaveCallback {
    }

    ImageSaver(Image image, File file, SaveCallback listener) {
        this.image = image;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (shutterSound != null)
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);


        // Assertions only run when enabled, so otherwise a frame of another format continues into
        // the NV21 packing.
        assert (image.getFormat() == ImageFormat.NV21);


        // Reserves two bytes per pixel, more than NV21's one and a half: a 640x480 frame gets
        // 614400 bytes for 460800 of data, and bytes past the copied planes stay zero.
        ByteBuffer byteBuffer = ByteBuffer.allocate(image.getHeight() * image.getWidth() << 1);
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        //Fill in YUV
        byteBuffer.put(yBuffer); //YYYYYYYY
        // V goes before U because NV21 orders chroma as V then U.
        byteBuffer.put(vBuffer); //V
        byteBuffer.put(uBuffer); //U

        YuvImage yuvImage = new YuvImage(byteBuffer.array(), ImageFormat.NV21,
                image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0,
                image.getWidth(), image.getHeight()), 50, out);
        byte[] imageBytes = out.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Matrix mat = new Matrix();
        mat.postRotate(90);
        Bitmap result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        // Applies the 90 degree rotation, which swaps the dimensions, so a 640x480 bitmap is saved
        // as 480x640.
        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mat, true);
        FileOutputStream outStream = null;


        try {
            outStream = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            image.close();
            if (outStream != null) {
                try {
                    outStream.close();
                    if (listener != null)
                        file.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
