package com.selrolix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The Floor represents a floor.
 *
 */
@SuppressWarnings("unused")
public class Floor {
    /**
     * Defines method interface executed as callback while requesting pictures.
     */
    public interface ImageCallback {
        /**
         * It is called when an error occurs.
         *
         * @param error  the cause of the error.
         */
        void onError(SelroLixError error);

        /**
         * It is called when the picture is received. It could be called with param <code>null</code> if there is no picture.
         *
         * @param image  a Bitmap instance.
         */
        void onImageReceived(Bitmap image);

        /**
         * It is called when the progress changes.
         *
         * @param percentage  percentage from 0 to 100.
         */
        void onProgress(int percentage);
    }

    /**
     * Defines method interface which is executed when features are received.
     */
    public interface FeaturesCallBack {
        /**
         * It is called when an error occurs.
         *
         * @param error  the cause of the error.
         */
        void onError(SelroLixError error);

        /**
         * It is called when the features are received.
         *
         * @param features  the collection of features.
         */
        void onFeaturesReceived(Collection<Feature> features);
    }

    String floorId = null;
    private String fileTag;
    private String floorName;
    private byte type;
    private double width;
    private double height;
    private double[] coordinates;
    private double originY;
    private double originX;
    private double yAxisY;
    private double yAxisX;
    private double xAxisY;
    private double xAxisX;
    private double determinant;
    int imageVersion;
    String imageFormat;
    String imagePath;
    /**
     * Written by request callbacks and read by cancelImageRequest; volatile so each sees the
     * latest value.
     */
    volatile boolean loading;
    int level;
    ArrayList<Feature> features;

    Floor() {
        super();
    }

    /**
     * Any exception or OutOfMemoryError counts as a failed decode. A null result also deletes the
     * file, so an unreadable cached image is not offered again.
     */
    private Bitmap loadImage() {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(imagePath);
        } catch (OutOfMemoryError | Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            new File(imagePath).delete();
        }
        return bitmap;
    }

    /**
     * Reads one feature from the shared session stream. Fields must be read in exactly this order,
     * or every later feature is misaligned. Static synchronization stops two calls reading the
     * stream at once.
     */
    static synchronized Feature readFeature() throws Exception {
        DataInputStream input = SelrolixSdk.session.connection.getInput();
        Feature feature = new Feature();
        feature.featureId = SelrolixSdk.toHex16(input.readLong());
        feature.category = input.readInt();
        // Counts are signed shorts; a negative tag count reads no tags.
        short numTags = input.readShort();
        for (short i = 0; i < numTags; i++) {
            feature.tags.add(input.readUTF());
        }
        short numPoints = input.readShort();
        // Points are interleaved x, y: point i sits at 2i and 2i+1, so 3 points need 6 slots. A
        // negative count throws here.
        feature.points = new float[numPoints << 1];
        feature.coordinates = new double[numPoints << 1];
        for (short i = 0; i < numPoints; ++i) {
            feature.points[i << 1] = input.readFloat();
            feature.points[(i << 1) + 1] = input.readFloat();
            // Coordinates arrive as integers in units of 1e-7 degree; for example, 515000000
            // becomes 51.5.
            feature.coordinates[i << 1] = input.readInt() / 10000000.0;
            feature.coordinates[(i << 1) + 1] = input.readInt() / 10000000.0;
        }
        short numEntries = input.readShort();
        for (short i = 0; i < numEntries; ++i) {
            feature.values.put(input.readUTF(), input.readUTF());
        }
        return feature;
    }

    final byte getType() {
        return type;
    }

    final void setWidth(double width) {
        this.width = width;
    }

    final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Lowercased so every request and file name built from the id uses one spelling.
     */
    final void setFloorId(String floorId) {
        this.floorId = floorId.toLowerCase();
    }

    /**
     * Expects six values as latitude/longitude pairs: index 2-3 is the origin (floor pixel 0,0),
     * 4-5 the point at pixel (width, 0), and 0-1 the point at pixel (0, height). The array is kept
     * by reference, but origin and axes are fixed now, so later edits to it only show in
     * getCoordinates and getHeading.
     */
    final void setCoordinates(double[] coordinates) {
        this.coordinates = coordinates;
        originX = coordinates[2];
        originY = coordinates[3];
        xAxisX = coordinates[0] - originX;
        xAxisY = coordinates[1] - originY;
        yAxisX = coordinates[4] - originX;
        yAxisY = coordinates[5] - originY;
        // The conversion to floor coordinates divides by this. It is zero when the three points
        // are collinear, and that conversion then yields infinite or NaN values. Example: origin
        // (50.0, 10.0), 0-1 = (49.99, 10.0), 4-5 = (50.0, 10.02) gives 0.0002.
        determinant = xAxisY * yAxisX - xAxisX * yAxisY;
    }

    final void setHeight(double height) {
        this.height = height;
    }

    final void setType(int type) {
        this.type = (byte) type;
    }

    final void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Once a requesting process has started, it may be cancelled by invoking this method without
     * waiting for the callback methods.
     */
    public void cancelFeatureRequest() {
        // Both request kinds run on the same session, so one cancel covers them.
        cancelImageRequest();
    }

    /**
     * Once a requesting process has started, it may be cancelled by invoking this method without
     * waiting for the callback methods.
     */
    public void cancelImageRequest() {
        // The connection is shared, so disconnecting aborts whatever request is in flight on the
        // session, not only this floor's.
        synchronized (SelrolixSdk.class) {
            if (SelrolixSdk.session.isConnected() && loading) {
                try {
                    SelrolixSdk.session.connection.disconnect();
                } catch (Exception ignored) {
                }
                SelrolixSdk.session.reset();
            }
            // Cleared even when nothing was disconnected.
            loading = false;
        }
    }

    final void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    /**
     * Returns geodetic coordinates of the reference points of the floor's coordinate system.
     *
     * @return   coordinates in the format DD.dddd.
     */
    public double[] getCoordinates() {
        return coordinates;
    }

    /**
     * Converts geodetic coordinates presented in format DD.dddd to floor coordinates.
     *
     * @param latitude   the geodetic latitude in the format DD.dddd.
     * @param longitude  the geodetic longitude in the format DD.dddd.
     * @return           the floor coordinates.
     */
    public double[] getFloorCoordinates(double latitude, double longitude) {
        SelrolixSdk.checkCoordinates(latitude, longitude);
        // Inverse of getGeodeticCoordinates. It treats degrees as a flat plane, solves the 2x2
        // system by Cramer's rule and scales to pixels. With the setCoordinates example, (49.99,
        // 10.0) maps to (0, height).
        double delta1 = latitude - originX;
        double delta2 = longitude - originY;
        double x = (xAxisY * delta1 - xAxisX * delta2) * width;
        double y = (delta2 * yAxisX - delta1 * yAxisY) * height;
        return new double[]{x / determinant, y / determinant};
    }

    /**
     * Converts floor coordinates to geodetic coordinates presented in format DD.dddd.
     *
     * @param x  the floor 'x' coordinate presented as pixels.
     * @param y  the floor 'y' coordinate presented as pixels.
     * @return   geodetic coordinates.
     */
    public double[] getGeodeticCoordinates(double x, double y) {
        // Linear in degrees: pixel x moves along the origin-to-(4,5) vector and pixel y along the
        // origin-to-(0,1) vector. With the setCoordinates example, (width, 0) gives (50.0, 10.02).
        double latitude = originX + (x / width) * yAxisX + (y / height) * xAxisX;
        double longitude = originY + (x / width) * yAxisY + (y / height) * xAxisY;
        return new double[]{latitude, longitude};
    }

    /**
     * Returns the floor rotation angle measured in clockwise direction and in radian.
     *
     * @return   the rotation angle in radian.
     */
    public double getHeading() {
        // Initial great-circle bearing from the origin (index 2-3) to the point at index 0-1. It
        // needs setCoordinates to have run.
        double latitude1 = coordinates[2] * Math.PI / 180;
        double longitude1 = coordinates[3] * Math.PI / 180;
        double latitude2 = coordinates[0] * Math.PI / 180;
        double longitude2 = coordinates[1] * Math.PI / 180;
        double y = Math.sin(longitude2 - longitude1) * Math.cos(latitude2);
        double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1) * Math.cos(latitude2) * Math.cos(longitude1 - longitude2);
        double rotation = Math.atan2(y, x);
        // atan2 returns values in (-pi, pi]; shifting negatives keeps the result in [0, 2pi).
        if (rotation < 0) {
            rotation += 2 * Math.PI;
        }
        return rotation;
    }

    /**
     * Returns floor height value presented in pixels.
     *
     * @return   the height value presented in pixels.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Returns floor's identifier.
     *
     * @return   floor's identifier.
     */
    public String getId() {
        return floorId;
    }

    /**
     * Returns multi-storey building level which the floor belongs to.
     *
     * @return   multi-storey building floor level.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Returns floor's name.
     *
     * @return   floor's name.
     */    
    public String getName() {
        return floorName;
    }

    /**
     * Returns floor's width presented in pixels.
     *
     * @return   floor's width presented in pixels.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Starts requesting floor's features. All requesting processes can be cancelled by
     * calling cancelFeatureRequest() or cancelImageRequest() method.
     *
     * @param type      the feature type filter.
     * @param category  the map object's category identifiers. The value is optional.
     * @param maxCount  the maximum count of features.
     * @param callback  response callback instance.
     */
    public void requestFeatures(final String type, final Collection<Integer> category, final short maxCount, final FeaturesCallBack callback) {
        // Set before enqueueing, so a cancel issued before the callback runs still disconnects.
        loading = true;
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
            @Override
            public final void onResult(int err, Object data) {
                try {
                    SelrolixSdk.checkKey(err);
                    DataOutputStream output = SelrolixSdk.session.connection.getOutput();
                    output.writeByte(0x8d);
                    output.writeInt(SelrolixSdk.session.getRequestId());
                    // The id must be hexadecimal; longValue keeps only the low 64 bits.
                    output.writeLong(new BigInteger(getId(), 16).longValue());
                    output.writeUTF(SelrolixSdk.language);
                    // Null and empty category collections both send a count of zero and no
                    // entries. A null element fails unboxing and ends in onError.
                    output.writeShort(category != null ? category.size() : 0);
                    if (category != null && !category.isEmpty()) {
                        for (Integer integer : category) {
                            output.writeInt(integer);
                        }
                    }
                    output.writeShort(maxCount);
                    output.writeUTF(type);
                    err = SelrolixSdk.session.sendRequest(0x8d, SelrolixSdk.session.getRequestId());
                    SelrolixSdk.checkKey(err);
                    final int featureCount = SelrolixSdk.session.connection.getInput().readInt();
                    // Each call replaces the list, and every feature takes this floor's level.
                    features = new ArrayList<>();
                    for (int i = 0; i < featureCount; ++i) {
                        Feature feature = readFeature();
                        feature.floorLevel = level;
                        features.add(feature);
                    }
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFeaturesReceived(features);
                        }
                    });
                } catch (Exception e) {
                    // Holds the status of the last sendRequest, or the queue's status if the
                    // failure came before sending.
                    final int er = err;
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(SelrolixSdk.session.getError(er));
                        }
                    });
                }
                loading = false;
            }
        });
    }

    /**
     * Starts requesting floor's image. All requesting processes can be cancelled by
     * calling cancelFeatureRequest() or cancelImageRequest() method.
     *
     * @param callback  response callback instance.
     */
    public void requestImage(final ImageCallback callback) {
        requestImageFile(new FileCallback() {
            @Override
            public void onError(SelroLixError error) {
                callback.onError(error);
            }

            @Override
            public void onFileReceived(String path) {
                // Runs on the main thread and decodes imagePath. The bitmap may be null, and a
                // failed decode deletes the file.
                callback.onImageReceived(loadImage());
            }

            @Override
            public void onProgress(int percentage) {
                callback.onProgress(percentage);
            }
        });
    }

    /**
     * Starts requesting floor's image file. All requesting processes can be cancelled by
     * calling cancelFeatureRequest() or cancelImageRequest() method.
     *
     * @param callback  response callback instance.
     */
    public void requestImageFile(final FileCallback callback) {
        // A null callback returns before any state or cache is touched.
        if (callback == null) {
            return;
        }
        loading = true;
        imagePath = "";
        imageVersion = 0;
        imageFormat = "png";
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("fm_" + floorId);
            }
        };
        // Cached images are named fm_<floorId>-<version>.<format>, the version zero-padded to 10
        // digits so name order matches version order. For example, fm_1a2b-0000000042.png is
        // version 42 in png.
        File[] files = new File(SelrolixSdk.dataDir).listFiles(filter);
        if (files.length > 0) {
            Arrays.sort(files);
            String[] name = files[0].getName().split("[.]");
            String[] nameParts = name[0].split("-");
            // A name without a version part or an extension is deleted and treated as no cache.
            if (nameParts.length > 1 && name.length > 1) {
                imageVersion = Integer.parseInt(nameParts[1]);
                imageFormat = name[1];
                imagePath = String.format("%sfm_%s-%010d.%s", SelrolixSdk.dataDir, floorId, imageVersion, imageFormat);
                // A cached file that does not decode is dropped and the version reset to 0, so any
                // nonzero server version triggers a download.
                if (loadImage() == null) {
                    files[0].delete();
                    imagePath = "";
                    imageVersion = 0;
                }
            } else {
                files[0].delete();
            }
        }
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
            @Override
            public final void onResult(int er, Object data) {
                try {
                    SelrolixSdk.checkKey(er);
                    DataOutputStream output = SelrolixSdk.session.connection.getOutput();
                    DataInputStream input = SelrolixSdk.session.connection.getInput();
                    output.writeByte(0xa1);
                    output.writeInt(SelrolixSdk.session.getRequestId());
                    output.writeLong(new BigInteger(getId(), 16).longValue());
                    SelrolixSdk.checkKey(SelrolixSdk.session.sendRequest(0xa1, SelrolixSdk.session.getRequestId()));
                    int fileVersion = input.readInt();
                    // Downloads only when the server has a nonzero version other than the cached
                    // one. Version 0 or a match throws on purpose, so the catch below returns the
                    // cached file.
                    if (fileVersion != 0 && fileVersion != imageVersion) {
                        imageVersion = fileVersion;
                        // The stale copy is deleted before the new one is fetched, so a failed
                        // download leaves no cached file.
                        if (!imagePath.equals("")) {
                            new File(imagePath).delete();
                        }
                        imagePath = "";
                        output.writeByte(0x84);
                        output.writeInt(SelrolixSdk.session.getRequestId());
                        output.writeLong(new BigInteger(getId(), 16).longValue());
                        output.writeInt(SelrolixSdk.displayMetrics.widthPixels);
                        output.writeInt(SelrolixSdk.displayMetrics.heightPixels);
                        final int imageErr = SelrolixSdk.session.sendRequest(0x84, SelrolixSdk.session.getRequestId());
                        try {
                            SelrolixSdk.checkKey(imageErr);
                            //noinspection UnusedDeclaration
                            int bytesNumber = input.readInt();
                            // The new path uses the server version and the cached file's format,
                            // or png when there was none.
                            imagePath = String.format("%sfm_%s-%010d.%s", SelrolixSdk.dataDir, floorId, imageVersion, imageFormat);
                            ProgressCallback progressCallback = new ProgressCallback() {
                                @Override
                                public void onCompleted() {}

                                @Override
                                public void onError(SelroLixError error) {
                                    callback.onError(error);
                                }

                                @Override
                                public void onProgress(int percentage) {
                                    callback.onProgress(percentage);
                                }
                            };
                            long length = SelrolixSdk.downloadFile(
                                    imagePath,
                                    8,
                                    0,
                                    false,
                                    progressCallback);
                            // onFileReceived is posted only for a positive length.
                            if (length > 0) {
                                SelrolixSdk.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFileReceived(imagePath);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            SelrolixSdk.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(SelrolixSdk.session.getError(imageErr));
                                }
                            });
                        }
                    } else {
                        throw new SelroLixRuntimeException();
                    }
                } catch (Exception ignored) {
                    // Catches every failure before the download, including the deliberate throw
                    // above. It returns the cached file if one exists, else a connection error.
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!imagePath.isEmpty()) {
                                callback.onFileReceived(imagePath);
                            } else {
                                callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                            }
                        }
                    });
                }
                loading = false;
            }
        });
    }
}
