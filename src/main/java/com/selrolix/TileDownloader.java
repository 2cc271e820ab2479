package com.selrolix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

/**
 * Object to download map tiles from the cloud
 */
final class TileDownloader
{
  private ProgressCallback callback;
  /**
   * pendingRequests counts downloads not yet counted as failed; pendingTiles counts tiles not yet
   * handed to the core.
   */
  private int progress, pendingRequests, pendingTiles;
  private boolean failed;

  /**
   * Creates the downloader
   *
   * @param callback the callback for download progress and completion
   */
  TileDownloader(ProgressCallback callback)
  {
    this.callback = callback;
    // reset() leaves progress alone, so it carries across batches.
    this.progress = 0;
    reset();
  }

  /**
   * Queries the version of the specified tile
   * @param version map version
   * @param n the chunk in X position
   * @param m the chunk in Y position
   * @return the tile version or -1 if error
   */
  private static int queryTileVersion(int version, int n, int m, int requestCode)
  {
    try
    {
      SelrolixSdk.checkKey(requestCode);
      final DataOutputStream out = SelrolixSdk.session.connection.getOutput();
      final DataInputStream in = SelrolixSdk.session.connection.getInput();
      // queries the version of the chunk to the server
      out.writeByte(172);
      out.writeInt(SelrolixSdk.session.getRequestId());
      // writeByte keeps only the low 8 bits of version.
      out.writeByte(version);
      out.writeInt(n);
      out.writeInt(m);
      // check the operation success
      SelrolixSdk.checkKey(SelrolixSdk.session.sendRequest(172, SelrolixSdk.session.getRequestId()));
      // read the chunk version
      return in.readInt(); // chunk version
    }
    catch(Exception e)
    {
      // -1 means the query failed; the caller then keeps the local file.
      return -1;
    }
  }

  /**
   * Downloads the chunk specified
   * @param path the path where to place the chunk image
   * @param version the version of the map
   * @param n ordinate of the chunk
   * @param m abscissa of the chunk
   * @param requestCode the code to get the communication token
   * @return false if the download failed
   */
  private boolean downloadTile(String path, int version, int n, int m, int requestCode)
  {
    try
    {
      // check validity of token
      SelrolixSdk.checkKey(requestCode);
      // dispatch the event of a downloading progress
      SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.DOWNLOAD_BEGIN);
      final DataOutputStream out = SelrolixSdk.session.connection.getOutput();
      out.writeByte(171);
      out.writeInt(SelrolixSdk.session.getRequestId());
      out.writeByte(version);
      out.writeInt(n);
      out.writeInt(m);
      // check the operation success
      requestCode = SelrolixSdk.session.sendRequest(171, SelrolixSdk.session.getRequestId());
      SelrolixSdk.checkKey(requestCode);
      // download the actual chunk
      progress = SelrolixSdk.downloadFile(path, (8 * pendingRequests), progress, true, callback);
      if(progress>0)
      {
        // dispatch the event of completed downloading progress
        SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.DOWNLOAD_END);
        // download successful
        return true;
      }
    }
    catch(Exception e)
    {
      pendingRequests--;
      // once failed, remain failed (unless the request code was 1)
      failed |= (requestCode != 1);
      // dispatch the event of completed downloading progress
      SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.DOWNLOAD_END);
      // The error is reported once, when the last outstanding request fails, e.g. two failing
      // downloads give one error.
      if(pendingRequests == 0 && failed)
        callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
    }
    return false;
  }

  final void reset()
  {
    pendingRequests = 0;
    pendingTiles = 0;
    failed = false;
  }

  /**
   * Queries the server for the specified tile
   * @param version version of the map
   * @param n ordinate of the chunk
   * @param m abscissa of the chunk
   */
  final void requestTile(final int version, final int n, final int m)
  {
    pendingRequests++;
    pendingTiles++;
    // For example version 3, n 10, m 20 gives dataDir + "3-10x20.tile".
    final String path = SelrolixSdk.dataDir + version + "-" + n + "x" + m + ".tile";
    TileDownloader downloader = this;

    SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback()
    {
      @Override
      public void onResult(int requestCode, Object arg)
      {
        try
        {
          int localVersion = 0;
          boolean success;
          final File file = new File(path);
          // When this returns true, localVersion stays 0 and the tile is downloaded again.
          boolean error = SelrolixSdk.deleteIfZipExists(file);
          if (!error && file.exists())
          {
            // read the version of the local file
            synchronized(SelroLix.coreListener)
            {
              localVersion = SelroLixCore.jniGetTileVersion(path);
            }
          }
          if (localVersion == 0)
          {
            // the file has not been found locally --> download it
            success = downloader.downloadTile(path, version, n, m, requestCode);
          }
          else
          {
            // the file has been found locally --> query for its version
            final int fileVersion = queryTileVersion(version, n, m, requestCode);
            // Remote version 0 removes the local copy, and the core gets a null tile.
            if (fileVersion == 0)
            {
              // remote version 0 --> remove the local file
              new File(path).delete();
              success = false;
            }
            else if (fileVersion != -1 && fileVersion != localVersion)
            {
              // the remote version differs --> download it again
              success = downloader.downloadTile(path, version, n, m, requestCode);
            }
            else
            {
              // same version, or the query failed --> keep the local file
              success = true;
            }
          }

          // A null path tells the core the tile is unavailable.
          String tile = success ? path : null;

          // hand the tile (null on failure) to the core
          synchronized(SelroLix.coreListener)
          {
            SelroLixCore.jniAddTileFile(tile, version, n, m);
            SelroLixCore.jniAddTileForUniversalRouting(tile, version, n, m);

            // The count never goes below zero, and onCompleted fires each time it reaches zero.
            if (downloader.pendingTiles > 0) downloader.pendingTiles--;
            if (downloader.pendingTiles == 0) downloader.callback.onCompleted();
          }
        }
        catch (Exception e)
        {
          // This path skips the pendingTiles countdown above.
          downloader.callback.onError(new SelroLixError(SelroLixError.CORE_ERROR, "Adding tile: " + e.getMessage()));
        }
      }
    });

  }
}
