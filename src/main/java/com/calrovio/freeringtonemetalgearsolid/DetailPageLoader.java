/*
 * doInBackground derives the status page URL from the stream URL, reads the whole response into
 * memory and hands the text to parse. parse splits the body into six numbers and a title. Any I/O
 * or parse failure falls back to the empty metadata.
 */
package com.calrovio.freeringtonemetalgearsolid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast server's status page, /7.html on the stream's
 * host and port. The page's body holds
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * and the song title may itself hold commas. A page that cannot be read or parsed gives
 * StreamMetadata.empty().
 */
final class DetailPageLoader extends TrackInfoTask<String> {

  DetailPageLoader(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(String... params) {
    try {
      URL streamUrl = new URL(params[0]);
      // Keeps the stream's protocol, host and port but replaces its path. A URL with no port gives
      // -1, which URL takes as the protocol's default port.
      URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();
      // The server gives the page only to a browser; to other clients it sends the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads to end of stream, so the whole page is in memory before parsing.
        while ((count = in.read(buffer)) != -1) {
          page.write(buffer, 0, count);
        }
        in.close();
        return parse(page.toString("UTF-8"));
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
      // RuntimeException is caught too, so a non-numeric field, a missing parameter or a failed
      // cast also ends in the empty metadata.
      return StreamMetadata.empty();
    }
  }

  private static StreamMetadata parse(String page) {
    String lowerPage = page.toLowerCase(Locale.US);
    int start = lowerPage.indexOf("<body>");
    // The search for the closing tag starts at the opening tag. When start is -1, indexOf begins
    // at 0, so the check below is what rejects a page with no <body>.
    int end = lowerPage.indexOf("</body>", start);
    if (start < 0 || end < 0) {
      return StreamMetadata.empty();
    }
    // The limit of 7 keeps any commas in the title: "3,1,5,100,4,128,A, B" gives the title "A, B".
    String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7) {
      return StreamMetadata.empty();
    }
    StreamMetadata metadata = new StreamMetadata();
    metadata.currentListeners = Integer.parseInt(fields[0].trim());
    metadata.streamStatus = Integer.parseInt(fields[1].trim());
    metadata.peakListeners = Integer.parseInt(fields[2].trim());
    metadata.maxListeners = Integer.parseInt(fields[3].trim());
    metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
    metadata.bitrate = Integer.parseInt(fields[5].trim());
    // The title is kept untrimmed, exactly as it stands between the sixth comma and </body>.
    metadata.songTitle = fields[6];
    return metadata;
  }
}
