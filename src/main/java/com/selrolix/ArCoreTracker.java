/*
 * Runs ARCore camera pose tracking on a worker thread and passes each pose to the registered
 * listeners. The first addListener starts a HandlerThread and a worker thread running run(). The
 * worker waits for the static availability flag set by checkAvailability, then builds an
 * off-screen EGL context and an external OES texture for the camera feed. It then calls
 * updateFrame about every 3 ms while running is true, and updateFrame sends a seven-float pose on
 * each tracked frame and one onTrackingLost when tracking drops. Removing the last listener clears
 * running, waits briefly for the worker, and closes the session if the worker has ended.
 */
package com.selrolix;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Iterator;

final class ArCoreTracker implements Runnable {
   interface TrackingListener {
      void onTrackingLost(int source);

      void onPoseChanged(int source, float[] pose);
   }

   /**
    * Three values, set by checkAvailability: 0 while unknown or while the check is still
    * transient, 1 when ARCore is supported and installed, -1 otherwise. run() polls it before
    * opening a session.
    */
   static int availability = 0;
   /**
    * Created by the first getInstance call; later calls return it and ignore their Context
    * argument.
    */
   private static ArCoreTracker instance = null;
   private Handler backgroundHandler;
   private HandlerThread backgroundThread;
   private Context context;
   /**
    * Changed only under this object's monitor; the worker iterates a clone from copyListeners, so
    * add or remove during dispatch does not disturb the iteration.
    */
   private ArrayList<ArCoreTracker.TrackingListener> listeners = new ArrayList<>();
   private Session session;
   private boolean initialized = false;
   /**
    * Remembers whether the last frame was tracked, so onTrackingLost is sent once per loss rather
    * than on every untracked frame.
    */
   private boolean tracking;
   /**
    * Volatile because removeListener clears it on the caller's thread while the worker's loop in
    * run() reads it.
    */
   private volatile boolean running = false;
   private boolean enabled;
   private Thread thread;

   private ArCoreTracker(Context context) {
      this.context = context;
      this.enabled = false;
      // Starts the availability check as soon as the tracker exists, so the flag run() waits on
      // can resolve early.
      checkAvailability(context);
   }

   static ArCoreTracker getInstance(Context context) {
      if (instance == null) {
         instance = new ArCoreTracker(context);
      }

      return instance;
   }

   /**
    * Locks the same monitor as addListener and removeListener, so the clone is a consistent
    * snapshot; the cast is needed because clone returns Object.
    */
   private synchronized ArrayList<ArCoreTracker.TrackingListener> copyListeners() {
      return (ArrayList<ArCoreTracker.TrackingListener>)this.listeners.clone();
   }

   /**
    * Must run on the worker thread with the EGL context current, because Session.update writes the
    * camera image into the texture that run() handed to setCameraTextureName.
    */
   private Frame updateFrame() throws CameraNotAvailableException {
      // clear color and depth buffers
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      Frame frame = this.session.update();
      Camera camera = frame.getCamera();
      // Example: frames tracked, tracked, paused, paused, tracked give onPoseChanged twice, then
      // onTrackingLost once, then onPoseChanged again; the source argument is always 0 here.
      if(camera.getTrackingState() == TrackingState.TRACKING) {
         // rotation quaternion in 0..3, translation in 4..6
         float[] poseData = new float[7];
         // A new poseData array is built for every frame, so a listener can keep the one it
         // receives without a later frame overwriting it.
         this.tracking = true;
         Pose pose = camera.getPose();
         pose.getRotationQuaternion(poseData, 0);
         pose.getTranslation(poseData, 4);
         Iterator<ArCoreTracker.TrackingListener> iterator = this.copyListeners().iterator();

         while(iterator.hasNext()) {
            iterator.next().onPoseChanged(0, poseData);
         }
      } else if(this.tracking) {
         this.tracking = false;
         Iterator<ArCoreTracker.TrackingListener> iterator = this.copyListeners().iterator();

         while(iterator.hasNext()) {
            iterator.next().onTrackingLost(0);
         }
      }
      return frame;
   }

   /**
    * Uses new Handler(), so it must be called on a thread with a Looper. A transient answer
    * re-posts the check every 200 ms on that Looper and leaves availability at 0 until a final
    * answer arrives. When the ARCore classes cannot be loaded, the NoClassDefFoundError is treated
    * as unsupported.
    */
   static void checkAvailability(final Context context) {
      try {
         ArCoreApk.Availability result = ArCoreApk.getInstance().checkAvailability(context);
         if(result.isTransient()) {
            (new Handler()).postDelayed(new Runnable() {
               @Override
               public final void run() {
                  ArCoreTracker.checkAvailability(context);
               }
            }, 200L);
         } else if(result != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            availability = -1;
         } else {
            availability = 1;
         }
      } catch (NoClassDefFoundError e) {
         availability = -1;
      }
   }

   /**
    * quitSafely lets the HandlerThread finish messages already due; join then waits for it to end.
    * The references are dropped only if the join is not interrupted.
    */
   private void stopBackgroundThread() {
      this.backgroundThread.quitSafely();

      try {
         this.backgroundThread.join();
         this.backgroundThread = null;
         this.backgroundHandler = null;
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * Duplicate listeners are ignored. Only the step from zero to one listener while not running
    * starts the HandlerThread and the worker; any later listener just joins the fan-out.
    */
   final synchronized void addListener(ArCoreTracker.TrackingListener listener) {
      if(!this.listeners.contains(listener)) {
         this.listeners.add(listener);
         if(this.listeners.size() == 1 && !this.running) {
            this.running = true;
            this.backgroundThread = new HandlerThread("CameraBackground");
            this.backgroundThread.start();
            this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
            this.thread = new Thread(this);
            this.thread.start();
         }
      }

   }

   /**
    * When the last listener leaves, clears running so the worker's loop exits and waits at most
    * 500 ms for it. The session is closed here only if the worker has already ended; otherwise the
    * worker's finally block closes it.
    */
   final synchronized void removeListener(ArCoreTracker.TrackingListener listener) {
      if(this.listeners.contains(listener)) {
         this.listeners.remove(listener);
         if(this.listeners.isEmpty()) {
            this.running = false;
            this.tracking = true;

            try {
               this.thread.join(500L);
            } catch (InterruptedException e) {
            }

            this.stopBackgroundThread();
            if(this.session != null && !this.thread.isAlive()) {
               this.session.close();
               this.session = null;
            }
         }
      }

   }

   @Override
   public final void run() {
      int state;
      // wait until the ARCore availability check has finished
      while(true) {
         state = availability;
         if(state != 0) {
            break;
         }

         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
         }
      }

      // Unsupported ARCore ends the worker before any EGL setup, with running cleared.
      if(state < 0) {
         this.running = false;
         return;
      }

      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }

      try {
         // RGBA8888 config without depth and stencil buffers
         int[] configAttributes = {EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_STENCIL_SIZE, 0, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE};
         // OpenGL ES 2 context
         int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
         int[] configCount = new int[1];
         EGLConfig[] configs = new EGLConfig[1];
         // Display 0 is EGL_DEFAULT_DISPLAY; eglChooseConfig asks for a single matching config,
         // and configs[0] serves both the context and the pbuffer surface.
         EGLDisplay display = EGL14.eglGetDisplay(0);
         EGL14.eglInitialize(display, new int[1], 0, new int[1], 0);
         EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
         EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
         // 1920x1080 off-screen surface
         int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1920, EGL14.EGL_HEIGHT, 1080, EGL14.EGL_NONE};
         EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
         // Making the context current on this thread is what lets the GLES calls below and
         // session.update in updateFrame work, so every later GL call must stay on this thread.
         EGL14.eglMakeCurrent(display, surface, surface, eglContext);
         int[] textures = new int[1];
         GLES20.glGenTextures(1, textures, 0);
         int textureId = textures[0];
         // external OES camera texture, clamped to edge with nearest filtering
         GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
         GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
         GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
         // A session left open by an earlier cycle is reused; a new one is created with autofocus
         // only when none exists. An incompatible device ends the worker with running cleared.
         if(this.session == null) {
            try {
               this.session = new Session(this.context);
               Config config = this.session.getConfig();
               config.setFocusMode(Config.FocusMode.AUTO);
               this.session.configure(config);
            } catch (UnavailableDeviceNotCompatibleException e) {
               this.running = false;
               return;
            }
         }

         this.session.resume();
         // ARCore writes each camera frame into the OES texture created above.
         this.session.setCameraTextureName(textureId);

         // Each pass takes the time of session.update plus a 3 ms sleep, and the loop ends once
         // removeListener clears running. An exception here skips the GL teardown below and goes
         // straight to the catch and finally blocks.
         while(this.running) {
            this.updateFrame();
            Thread.sleep(3L);
         }

         // Teardown order: pause the camera, delete the texture while the context is still
         // current, unbind the context, then destroy the surface and the context.
         if(this.session != null) {
            this.session.pause();
         }
         GLES20.glDeleteTextures(1, textures, 0);
         EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
         EGL14.eglDestroySurface(display, surface);
         EGL14.eglDestroyContext(display, eglContext);
      } catch (UnavailableArcoreNotInstalledException e) {
         e.printStackTrace();
      } catch (UnavailableSdkTooOldException e) {
         e.printStackTrace();
      } catch (UnavailableApkTooOldException e) {
         e.printStackTrace();
      } catch (CameraNotAvailableException e) {
         e.printStackTrace();
      } catch (InterruptedException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // once stopped, the worker closes its own session; removeListener closes it only after the worker has ended
         if(!this.running && this.session != null) {
            this.session.close();
            this.session = null;
         }
      }
   }
}
