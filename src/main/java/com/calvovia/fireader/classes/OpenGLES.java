/*
 * Finds the device's maximum GL texture size. It sets up a throwaway 1x1 pbuffer surface and
 * context on the default EGL display, makes them current, queries the limit and tears them down
 * again. The value is read once and cached in a static field.
 */
package com.calvovia.fireader.classes;

import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Reads OpenGL ES limits through a temporary EGL context (EGL10/GLES10 exist on every level).
 */
public class OpenGLES {

  /**
   * -1 means not read yet; any read result, including 0, is kept, so a failed read is never
   * retried.
   */
  private static int sMaxTextureSize = -1;

  /**
   * GL_MAX_TEXTURE_SIZE in pixels, or 0 when it cannot be read. The first answer is kept.
   */
  public static int getMaxTextureSize() {
    if (sMaxTextureSize < 0) {
      sMaxTextureSize = readMaxTextureSize();
    }
    return sMaxTextureSize;
  }

  private static int readMaxTextureSize() {
    int result = 0;
    try {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      // The two-int array receives the EGL major and minor version, which are not needed here.
      if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) return 0;
      // The display is not terminated: the UI's own renderer shares the default display.
      EGLConfig[] configs = new EGLConfig[1];
      int[] count = new int[1];
      // A pbuffer-capable config is asked for because a GL query needs a current context, and a
      // current context needs a surface; an off-screen pbuffer needs no window.
      int[] configAttrs = {EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
      if (!egl.eglChooseConfig(display, configAttrs, configs, 1, count) || count[0] == 0) {
        return 0;
      }
      // The smallest possible surface is enough, since nothing is ever drawn to it.
      int[] surfaceAttrs = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
      EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0], surfaceAttrs);
      EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
      if (surface != EGL10.EGL_NO_SURFACE && context != EGL10.EGL_NO_CONTEXT
          && egl.eglMakeCurrent(display, surface, surface, context)) {
        int[] size = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, size, 0);
        result = size[0];
        // The context is unbound before it is destroyed, so the calling thread is not left holding
        // a current context.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_CONTEXT);
      }
      if (context != EGL10.EGL_NO_CONTEXT) egl.eglDestroyContext(display, context);
      if (surface != EGL10.EGL_NO_SURFACE) egl.eglDestroySurface(display, surface);
    } catch (Throwable t) {
      // No EGL (e.g. an emulator without GL, or a JVM test run): the size is unknown.
      result = 0;
    }
    return result;
  }
}
