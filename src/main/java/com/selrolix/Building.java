package com.selrolix;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

/**
 * <p>
 *  Objects of this class represent buildings.
 * </p>
 */
public class Building {

    /**
     * <p>
     * Base class for callbacks used to receive a resource string.
     * </p>
     */
    public interface ResourceCallback {
        /**
         * Called to notify an error condition during the request.
         * @param error describes the error condition.
         */
        void onError(SelroLixError error);

        /**
         * <p>
         * Called with the value of the requested resource string.
         * </p>
         * <p>
         * In case of error the onError method is called instead.
         * </p>
         * @param text it is the value of the resource string
         */
        void onSuccess(String text);
    }

    String id;
    String name;
    byte type;
    String description;
    double latitude;
    double longitude;
    Floor[] floors;
    int floorCount;
    int version;
    String mapData;

    Building() {}

    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * @return the list of the available building floors
     */
    public Floor[] getFloors() {
        return floors;
    }

    /**
     * @return the unique identifier of the building
     */
    public String getId() {
        return id;
    }

    /**
     * @return the building name
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Download from server a local file.<br />
     * The method is asynchronous: a listener is used to let the caller know when the file
     * has been downloaded or an error occurred.
     * </p>
     * @param path relative path of the file
     * @param callback callback to be called to know the result of the request {@link FileCallback}.
     */
    public void requestResourceFile(final String path, final FileCallback callback) {
        if (callback == null) {
            return;
        }
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int errorCode, Object value) {
                try {
                    SelrolixSdk.checkKey(errorCode);
                    DataOutputStream os = SelrolixSdk.session.connection.getOutput();
                    os.writeByte(169);
                    os.writeInt(SelrolixSdk.session.getRequestId());
                    os.writeLong(new BigInteger(id, 16).longValue());
                    os.writeUTF(path);
                    errorCode = SelrolixSdk.session.sendRequest(169, SelrolixSdk.session.getRequestId());
                    SelrolixSdk.checkKey(errorCode);
                    String filename = path.replace("\\", "/").replace("//", "/");
                    filename = filename.substring(0, 1).replace("/", "") + filename.substring(1);
                    String[] tokens = filename.split("/");
                    String dir;
                    String baseDir = dir = SelrolixSdk.context.getExternalFilesDir(null).getPath() + "/";
                    File baseFile = new File(baseDir);
                    if (!isWithin(baseFile, new File(baseDir + filename))) {
                        throw new SelroLixRuntimeException();
                    }
                    for (int i = 0; i < tokens.length - 1; ++i) {
                        dir = dir + tokens[i] + "/";
                        File newDir = new File(dir);
                        if (!isWithin(baseFile, newDir)) {
                            throw new SelroLixRuntimeException();
                        }

                        if (!newDir.exists()) {
                            newDir.mkdir();
                        }
                    }
                    String localPathFile = baseDir + filename;
                    int length = SelrolixSdk.downloadFile(localPathFile, 8, 0, true, new ProgressCallback() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(SelroLixError error) {
                            callback.onError(error);
                        }

                        @Override
                        public void onProgress(int count) {
                            callback.onProgress(count);
                        }
                    });
                    if (length <= 0) {
                        throw new SelroLixRuntimeException();
                    } else {
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFileReceived(localPathFile);
                            }
                        });
                    }
                } catch (final Exception e) {
                    final int errorCodeFinal = errorCode;
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(SelrolixSdk.session.getError(errorCodeFinal));
                        }
                    });
                }
            }
        });
    }

    /**
     * <p>
     * Download from server a resource string.<br />
     * The method is asynchronous: a listener is used to let the caller know when resource string
     * has been downloaded or an error occurred.
     * </p>
     *
     * @param path path of the resource string
     * @param callback callback to be called to know the result of the request {@link ResourceCallback}
     */
    public void requestResourceString(final String path, final ResourceCallback callback) {
        if (callback == null) {
            return;
        }
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int errorCode, Object value) {
                try {
                    SelrolixSdk.checkKey(errorCode);
                    DataOutputStream os = SelrolixSdk.session.connection.getOutput();
                    os.writeByte(167);
                    os.writeInt(SelrolixSdk.session.getRequestId());
                    os.writeLong(new BigInteger(id, 16).longValue());
                    os.writeUTF(path);
                    errorCode = SelrolixSdk.session.sendRequest(167, SelrolixSdk.session.getRequestId());
                    SelrolixSdk.checkKey(errorCode);
                    final String result = SelrolixSdk.session.connection.getInput().readUTF();
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    final int errorCodeFinal = errorCode;
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(SelrolixSdk.session.getError(errorCodeFinal));
                        }
                    });
                }
            }
        });
    }
}
