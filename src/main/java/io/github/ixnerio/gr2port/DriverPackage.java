package io.github.ixnerio.gr2port;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Installs a user driver from a ZIP into {@code files/drivers/<n>}.
 *
 *  <p>The ZIP holds an arm64 ELF library plus {@code meta.json}, which
 *  names the library. It is unpacked into a staging folder and validated
 *  there; only then does it become the next {@code <n>}.
 */
final class DriverPackage
{
  private DriverPackage() {
  }

  /**
   *  Validates the ZIP and installs it as the next driver folder.
   *
   *  @param context The context.
   *  @param zip The user-picked ZIP.
   *
   *  @return The name of the installed folder.
   *
   *  @throws IOException When the ZIP holds no driver for this device.
   */
  static String install( Context context, Uri zip )
    throws IOException
  {
    File drivers = new File( context.getFilesDir(), "drivers" );
    File staging = new File( drivers, ".new" );

    // A staging folder left by an earlier failed run is cleared first, so mkdirs can succeed and
    // no stale files get validated.
    delete( staging );

    if ( !staging.mkdirs() ) {
      throw new IOException( "The driver could not be installed." );
    }

    try {
      unpack( context, zip, staging );

      JSONObject meta = meta( new File( staging, "meta.json" ) );
      String library = meta.optString( "libraryName" );

      /*
       *  A bare name, so the path stays inside staging. The library
       *  must be a 64-bit little-endian ELF shared object for AArch64.
       */
      if ( library.isEmpty() || library.contains( "/" )
           || !isArm64Library( new File( staging, library ) ) ) {
        throw new IOException( "This ZIP holds no driver." );
      }

      // optInt yields 0 when minApi is absent or not a number, so such a driver always passes this
      // check.
      if ( meta.optInt( "minApi" ) > Build.VERSION.SDK_INT ) {
        throw new IOException( "This driver needs a newer Android." );
      }

      // The lowest free number is taken: with folders 1 and 3 present, the driver becomes 2,
      // reusing the gap.
      for ( int i = 1; ; i++ ) {
        File target = new File( drivers, Integer.toString( i ) );

        if ( target.exists() ) {
          continue;
        }

        if ( !staging.renameTo( target ) ) {
          throw new IOException( "The driver could not be installed." );
        }

        return target.getName();
      }
    } finally {
      // After a successful rename staging no longer exists, so this only clears it after a
      // failure.
      delete( staging );
    }
  }

  private static void unpack( Context context, Uri zip, File staging )
    throws IOException
  {
    InputStream input = context.getContentResolver().openInputStream( zip );

    if ( input == null ) {
      throw new IOException( "The ZIP could not be read." );
    }

    try ( ZipInputStream in = new ZipInputStream( input ) ) {
      byte[] buffer = new byte[ 65536 ];

      for ( ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        String name = entry.getName();

        /*
         *  Flat ZIP only: no folders, no hidden files, no traversal.
         */
        if ( entry.isDirectory() || name.contains( "/" )
             || name.contains( "\\" ) || name.startsWith( "." ) ) {
          continue;
        }

        try ( OutputStream out = new FileOutputStream( new File( staging, name ) ) ) {
          // read returns -1 at the end of the current entry, which ends the copy for this file
          // only.
          for ( int n; (n = in.read( buffer )) > 0; ) {
            out.write( buffer, 0, n );
          }
        }
      }
    }
  }

  private static JSONObject meta( File meta )
    throws IOException
  {
    if ( !meta.isFile() ) {
      throw new IOException( "This ZIP holds no driver." );
    }

    try {
      return new JSONObject( new String(
        Files.readAllBytes( meta.toPath() ), StandardCharsets.UTF_8 ) );
    } catch ( JSONException error ) {
      // Malformed JSON is reported the same way as a missing meta.json.
      throw new IOException( "This ZIP holds no driver." );
    }
  }

  private static boolean isArm64Library( File library )
    throws IOException
  {
    // Twenty bytes cover the 16-byte ELF identification plus e_type and e_machine; a shorter file
    // is no library.
    byte[] elf = new byte[ 20 ];

    try ( FileInputStream in = new FileInputStream( library ) ) {
      if ( in.read( elf ) != elf.length ) {
        return false;
      }
    } catch ( IOException error ) {
      return false;
    }

    // e_machine is little-endian, so offset 18 holds 183 and offset 19 holds 0; the mask is needed
    // because 183 is -73 as a signed byte.
    return (elf[ 0 ] == 0x7f) && (elf[ 1 ] == 'E') && (elf[ 2 ] == 'L')
      && (elf[ 3 ] == 'F') && (elf[ 4 ] == 2) && (elf[ 5 ] == 1)
      && (elf[ 16 ] == 3) && (elf[ 17 ] == 0) && ((elf[ 18 ] & 0xff) == 183)
      && (elf[ 19 ] == 0);
  }

  private static void delete( File folder )
  {
    // listFiles returns null for a plain file or a missing path, so the recursion stops there and
    // the file itself is deleted.
    File[] entries = folder.listFiles();

    if ( entries != null ) {
      for ( File entry : entries ) {
        delete( entry );
      }
    }

    folder.delete();
  }
}
