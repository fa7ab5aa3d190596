package com.calbeto.pdk.smil.service.impl.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

/**
 * HTTP GET of a URL into a String (UTF-8), with java.net. The request can be cancelled through
 * the CanCancel it is given: the flag is tested before connecting, between reads and at the end,
 * and a set flag ends the call with a CancellationException.
 */
public class Downloader {

   /**
    * A host that does not answer fails after this long instead of blocking the worker.
    */
   private static final int TIMEOUT_MS = 15000;

   public interface CanCancel {

      void cancel();

      boolean isCanceled();
   }

   /**
    * @throws IOException for a status outside 2xx or a failed connection or read
    * @throws CancellationException once canCancel reports cancelled
    */
   public String get(final URL url, final CanCancel canCancel) throws Exception {

      checkCanceled(canCancel);
      final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
         connection.setConnectTimeout(TIMEOUT_MS);
         connection.setReadTimeout(TIMEOUT_MS);
         final int status = connection.getResponseCode();
         if (status < 200 || status > 299) {
            throw new IOException(String.format("HTTP %d %s for %s", status, connection.getResponseMessage(), url));
         }
         final ByteArrayOutputStream body = new ByteArrayOutputStream();
         final InputStream in = connection.getInputStream();
         try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
               checkCanceled(canCancel);
               body.write(buffer, 0, read);
            }
         } finally {
            in.close();
         }
         checkCanceled(canCancel);
         return body.toString("UTF-8");
      } finally {
         connection.disconnect();
      }
   }

   private void checkCanceled(final CanCancel canCancel) {
      if (canCancel.isCanceled()) {
         throw new CancellationException("download cancelled");
      }
   }
}
