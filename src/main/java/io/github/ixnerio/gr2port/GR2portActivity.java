/*
 * Sets up the port's SDL activity. Before the native libraries load, it exports the app's folders
 * and the bundled generator digest as environment variables and installs the joystick handler.
 * unpackGenerator extracts the zipped generator into files/recompiler only when the stored digest
 * differs from the bundled one, then relinks each program name to its native library. The
 * recompile methods show, update, poll and remove a progress overlay; show, update and hide post
 * their work to the UI thread, and the shared overlay field is volatile so recompileCancelled can
 * read it from any thread.
 */
package io.github.ixnerio.gr2port;

import android.app.Activity;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.GR2portJoystickHandler;
import org.libsdl.app.SDLActivity;

/**
 *  The SDL activity of the port. It names the app's folders for the
 *  native code, unpacks the library generator and shows the
 *  recompilation overlay.
 */
public class GR2portActivity extends SDLActivity
{
  private static final String GENERATOR = "recompiler.zip";
  private static final String GENERATOR_DIGEST = "recompiler.txt";
  /**
   * Each pair maps a program name under toolchain/bin to the native library file its link points
   * at; clang and ld.lld share one library.
   */
  private static final String[][] PROGRAMS = {
    { "clang", "libgr2port-llvm.so" },
    { "ld.lld", "libgr2port-llvm.so" },
    { "python3", "libgr2port-python.so" },
    { "scan", "libgr2port-scan.so" },
    { "recompile", "libgr2port-recompile.so" }
  };

  @Override
  protected String[] getLibraries() {
    return new String[] { "main" };
  }

  @Override
  protected void onCreate( Bundle state ) {
    super.onCreate( state );

    // The on-screen controls are attached only when the libraries loaded and the SDL layout and
    // surface exist.
    if ( mBrokenLibraries || (mLayout == null) || (mSurface == null) ) {
      return;
    }

    OnScreenControls.attach( this, mLayout, mSurface, mSurface );
  }

  static void nameFolders( Activity activity ) {
    try {
      // The user folder is exported only when one has been chosen; the other four are set on each
      // call, and the third setenv argument overwrites any earlier value.
      String user = UserFolder.chosen( activity );

      if ( user != null ) {
        Os.setenv( "GR2PORT_USER_DIR", user, true );
      }

      Os.setenv( "GR2PORT_APP_DIR",
        activity.getExternalFilesDir( null ).getAbsolutePath(), true );
      Os.setenv( "GR2PORT_CODE_DIR",
        activity.getFilesDir().getAbsolutePath(), true );
      Os.setenv( "GR2PORT_CACHE_DIR",
        activity.getCacheDir().getAbsolutePath(), true );
      Os.setenv( "GR2PORT_NATIVE_DIR",
        activity.getApplicationInfo().nativeLibraryDir, true );
    } catch ( ErrnoException error ) {
      Log.e( "GR2port", "The folders could not be named", error );
    }
  }

  @Override
  public void loadLibraries() {
    // Folders are named before super.loadLibraries, so the native code loaded there already sees
    // the variables.
    nameFolders( this );

    // The digest text becomes GR2PORT_GENERATOR; a missing asset leaves the variable unset and is
    // only logged as info.
    try ( InputStream digest = getAssets().open( GENERATOR_DIGEST ) ) {
      Os.setenv( "GR2PORT_GENERATOR", new String( read( digest ),
        StandardCharsets.UTF_8 ), true );
    } catch ( IOException | ErrnoException error ) {
      Log.i( "GR2port", "This app holds no generator of the recompiled libraries" );
    }

    GR2portJoystickHandler.install();

    super.loadLibraries();
  }

  private static byte[] read( InputStream in )
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    copy( in, out );

    return out.toByteArray();
  }

  private static void copy( InputStream in, OutputStream out )
    throws IOException
  {
    byte[] buffer = new byte[ 65536 ];

    for ( int n; (n = in.read( buffer )) > 0; ) {
      out.write( buffer, 0, n );
    }
  }

  private static void delete( File folder )
  {
    // listFiles gives null for plain files and missing paths, which ends the recursion there; the
    // final delete then removes the file or the emptied folder.
    File[] entries = folder.listFiles();

    if ( entries != null ) {
      for ( File entry : entries ) {
        delete( entry );
      }
    }

    folder.delete();
  }

  /**
   *  Unpacks the generator from the assets into {@code files/recompiler},
   *  unless the digest stored there matches the bundled one, and links
   *  its programs to the native libraries that hold them.
   *
   *  @return True, when the generator is ready.
   */
  boolean unpackGenerator() {
    try {
      File home = new File( getFilesDir(), "recompiler" );
      File digest = new File( home, "digest.txt" );
      boolean present = false;
      byte[] id;

      try ( InputStream in = getAssets().open( GENERATOR_DIGEST ) ) {
        id = read( in );
      }

      // If digest.txt holds exactly the bytes of recompiler.txt, present is true and unpacking is
      // skipped, yet the links below are still rebuilt.
      if ( digest.isFile() ) {
        try ( InputStream in = new FileInputStream( digest ) ) {
          present = Arrays.equals( read( in ), id );
        }
      }

      if ( !present ) {
        // An old or half-unpacked tree is removed first so no files of an earlier generator
        // remain.
        delete( home );

        try ( ZipInputStream in = new ZipInputStream(
                getAssets().open( GENERATOR ) ) ) {
          for ( ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            File out = new File( home, entry.getName() );

            if ( entry.isDirectory() ) {
              out.mkdirs();
            } else {
              // Parent folders are made here because a file entry may come before its folder's
              // entry, or the ZIP may list no folder entries at all.
              out.getParentFile().mkdirs();

              try ( OutputStream stream = new FileOutputStream( out ) ) {
                copy( in, stream );
              }
            }
          }
        }
      }

      File bin = new File( home, "toolchain/bin" );

      bin.mkdirs();

      /*
       *  Each program is a link to the native library that holds it;
       *  an old link is removed first.
       */
      for ( String[] program : PROGRAMS ) {
        File exe = new File( bin, program[ 0 ] );

        // An existing link is removed first because symlink fails when the path already exists.
        exe.delete();

        Os.symlink( getApplicationInfo().nativeLibraryDir
          + "/" + program[ 1 ], exe.getPath() );
      }

      // The digest is written last, so if unpacking or linking throws, the next call finds no
      // matching digest and unpacks again.
      if ( !present ) {
        try ( OutputStream out = new FileOutputStream( digest ) ) {
          out.write( id );
        }
      }

      return true;
    } catch ( IOException | ErrnoException error ) {
      Log.e( "GR2port", "The generator could not be unpacked", error );
    }

    return false;
  }

  /**
   * Set and cleared on the UI thread, read by recompileCancelled from any thread; volatile makes
   * the latest value visible.
   */
  private volatile Recompile recompile;

  void recompileShow( final byte[] title ) {
    runOnUiThread( new Runnable() {
      @Override
      public void run() {
        // Only one overlay exists at a time; a show while one is up is ignored.
        if ( (recompile != null) || (mLayout == null) ) {
          return;
        }

        /*
         *  The overlay uses the app's Launcher style, looked up by name.
         */
        int theme = getResources().getIdentifier( "Launcher", "style",
          getPackageName() );

        recompile = new Recompile( new ContextThemeWrapper( GR2portActivity.this,
          theme ), new String( title, StandardCharsets.UTF_8 ) );

        mLayout.addView( recompile, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT ) );
      }
    } );
  }

  void recompileUpdate( final byte[] line, final int progress ) {
    runOnUiThread( new Runnable() {
      @Override
      public void run() {
        // Updates that arrive before show or after hide are dropped.
        if ( recompile == null ) {
          return;
        }

        recompile.update( new String( line, StandardCharsets.UTF_8 ), progress );
      }
    } );
  }

  boolean recompileCancelled() {
    // The field is read once into a local, so a hide that clears it between the null check and the
    // call cannot cause a NullPointerException.
    Recompile overlay = recompile;

    return (overlay != null) && overlay.cancelled();
  }

  void recompileHide() {
    runOnUiThread( new Runnable() {
      @Override
      public void run() {
        if ( recompile == null ) {
          return;
        }

        mLayout.removeView( recompile );
        // Clearing the field lets a later recompileShow add a fresh overlay.
        recompile = null;
      }
    } );
  }
}
