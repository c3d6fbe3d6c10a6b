/*
 * Downloads, caches and interprets an XML keyword configuration made of channels, each with an id
 * and keyword strings. pull fetches the raw XML over HTTP, and readConfig, given that XML as a
 * parsed Document, turns its channel elements into AdChannel objects through readChannel and
 * readKeyword. The same Document carries timing attributes on its root: tagDownloaded stamps the
 * current time in seconds, isStale compares that stamp with the refresh period, and
 * getTargetFrequency reads a bounded number. putCache, getCache and invalidateCache keep one copy
 * of the XML in an app-private file.
 */
package net.evvonor;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evvonor.file.formats.XMLUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class AdHelper {
    /**
     * Remote location of the keyword XML; it is passed through Cloud.outside before the request is
     * built.
     */
    private static final String AD_CONFIG = "http://www.mapvendor.example/ad_keywords.xml";
    /**
     * Name of the private app file used by getCache, putCache and invalidateCache, so all three
     * act on the same copy.
     */
    private static final String adFile = "ad_keywords";

    /**
     * Holds one channel's id and its keywords in document order until pruneKeywords reorders them.
     */
    public static class AdChannel {
        private ArrayList<String> keywords = new ArrayList<String>();
        private String id = null;

        public void addKeyword(String keyword) {
            keywords.add(keyword);
        }

        /**
         * Sorts the keywords longest first, then keeps at most toLength of them, so the sort
         * happens even when nothing is removed.
         */
        public void pruneKeywords(int toLength) {
            // sort by length of string, longest first
            Collections.sort(keywords, new Comparator<String>() {
                @Override
                public int compare(String object1, String object2) {
                    // Positive when object2 is longer, so longer strings come first;
                    // Collections.sort is stable, so strings of equal length keep their relative
                    // order.
                    return object2.length() - object1.length();
                }
            });
            if (keywords.size() > toLength) {
                // Copying the sublist detaches the kept keywords from the old list. Example: [red,
                // blue, green] with toLength 2 sorts to [green, blue, red] and keeps [green,
                // blue].
                keywords = new ArrayList<String>(keywords.subList(0, toLength));
            }
        }

        /**
         * Returns the live list, so changes made through it change the channel.
         */
        public ArrayList<String> getKeywords() {
            return keywords;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Channel ID:" + id + ", Keywords: " + App.join(keywords, ", ");
        }
    }

    /**
     * Returns the response body as a string, or null when the request fails with an IOException.
     */
    public String pull() {
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, App.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, App.HTTP_TIMEOUT);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

        String body = null;

        // A POST with no body; the whole response entity is copied into memory and decoded with
        // the platform default charset.
        HttpPost httpPost = new HttpPost(net.evvonor.cloud.Cloud.outside(AD_CONFIG));
        try {
            HttpResponse response = httpclient.execute(httpPost);

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            HttpEntity entity = response.getEntity();

            entity.writeTo(ostream);

            body = ostream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return body;
    }

//  <?xml version="1.0" ?>
//  <adkeywords downloaded="1295514777347" refresh="1295514777347" targetFrequency="60">
//    <channel id="MyConfig">
//      <keyword value="blue" />
//      <keyword value="red" />
//    </channel>
//    <channel id="MyConfig2">
//      <keyword value="red"/>
//      <keyword value="green"/>
//    </channel>
//  </adkeywords>

    public ArrayList<AdChannel> readConfig(Document doc) {
        // xml root
        Element eRoot = null;
        // list of channels
        NodeList nChannels;

        // Returns null when there is no document or root; otherwise a list, empty when no channel
        // element is found.
        if (doc == null) return null;
        eRoot = doc.getDocumentElement();
        if (eRoot == null) return null;

        // getElementsByTagName searches all descendants of the root, not only its direct children.
        nChannels = eRoot.getElementsByTagName("channel");

        ArrayList<AdChannel> channels = new ArrayList<AdChannel>();

        for (int i = 0; i < nChannels.getLength(); i++) {
            AdChannel adChannel = readChannel(nChannels.item(i));

            if (adChannel != null) channels.add(adChannel);

        }
        return channels;
    }

    /**
     * Reads the whole cache file into a string with the platform default charset, matching how
     * putCache writes it.
     */
    public String getCache(Context ctx) {
        FileInputStream fis = null;
        String xml = null;

        // Any exception, including a missing file, leaves xml null, so null means there is no
        // usable cache.
        try {
            fis = ctx.openFileInput(adFile);

            BufferedInputStream bis = new BufferedInputStream(fis);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int len = bis.read(buffer);
            while (len != -1) {
                ostream.write(buffer, 0, len);
                len = bis.read(buffer);
            }
            xml = ostream.toString();
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try{fis.close();}catch(Exception e){}
            }
        }
        return xml;
    }

    /**
     * Deletes the cache file so the next getCache returns null.
     */
    public void invalidateCache(Context ctx) {
        try {
            ctx.deleteFile(adFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the root element tree into memory first and only then writes the bytes, so a
     * serialization failure happens before anything is written.
     */
    public void putCache(Context ctx, Document doc) {
        if (doc != null && doc.getDocumentElement() != null) {
            FileOutputStream fos = null;
            try {
                fos = ctx.openFileOutput(adFile, Context.MODE_PRIVATE);

                StringWriter writer = new StringWriter();
                XmlSerializer serializer = Xml.newSerializer();

                serializer.setOutput(writer);
                serializer.startDocument("UTF8", true);

                XMLUtil.writeNode(doc.getDocumentElement(), serializer, null, null);

                serializer.endDocument();

                String xml = writer.toString();

                fos.write(xml.getBytes());
                fos.close();
                fos = null;
            } catch (Exception e) {
                e.printStackTrace();
                // fos is non-null here only when the write did not complete, so a partly written
                // file is closed and deleted rather than left for getCache to read.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                    ctx.deleteFile(adFile);
                }
            }
        }
    }

    /**
     * Returns the root's targetFrequency when it parses to a value from 0 to 99, and 60 otherwise.
     */
    public int getTargetFrequency(Document doc) {
        if (doc == null || doc.getDocumentElement() == null)
            return 60;
        String sFrequency = doc.getDocumentElement()
                .getAttribute("targetFrequency");
        try {
            // Example: "45" returns 45, while "120", "-1", "abc" or an absent attribute, which
            // reads as an empty string, all fall through to 60.
            int refresh = Integer.parseInt(sFrequency);
            // only return if in valid range
            if (refresh >= 0 && refresh < 100)
                return refresh;
        } catch (NumberFormatException e) {
        }
        return 60;
    }

    /**
     * True when the document cannot be checked or when more seconds have passed since downloaded
     * than the refresh period allows.
     */
    public boolean isStale(Document doc) {
        if (doc == null || doc.getDocumentElement() == null) return true;

        String sDownloaded = doc.getDocumentElement().getAttribute("downloaded");
        String sRefresh = doc.getDocumentElement().getAttribute("refresh");

        if (sDownloaded == null || sRefresh == null) return true;

        try {
            // An absent attribute comes back from getAttribute as an empty string, which makes new
            // Long throw, so the result is true.
            Long dDate = new Long(sDownloaded);
            Long refresh = new Long(sRefresh);

            // use a week per default or if length invalid
            if (refresh == 0 || refresh > 604800) {
                // 604800 seconds is seven days.
                refresh = 604800L;
            }

            Long cDate = new Date().getTime() / 1000;
            Long difference = cDate - dDate;

            // Example: downloaded 1000, refresh 3600 and now 5000 give a difference of 4000, which
            // is over 3600, so the document is stale.
            return !(difference <= refresh);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes the current time in seconds, the unit isStale compares against; putCache stores the
     * document as it is, so the stamp must be set before caching for the cached copy to carry it.
     */
    public void tagDownloaded(Document doc) {
        if (doc != null && doc.getDocumentElement() != null) {
            Date date = new Date();
            Long now = date.getTime() / 1000;

            doc.getDocumentElement().setAttribute("downloaded", "" + now);
        }
    }

    /**
     * Builds a channel from an element's id attribute and all its keyword descendants; non-element
     * nodes give null, which readConfig skips.
     */
    private AdChannel readChannel(Node nChannel) {
        AdChannel channel = null;
        if (!(nChannel instanceof Element))
            return channel;
        Element eChannel = (Element) nChannel;
        channel = new AdChannel();
        String sChannelID = eChannel.getAttribute("id");
        if (sChannelID != null) {
            channel.setId(sChannelID);
        } else {
            return channel;
        }
        NodeList keywords = eChannel.getElementsByTagName("keyword");
        for (int i = 0; i < keywords.getLength(); i++) {
            readKeyword(keywords.item(i), channel);
        }
        return channel;
    }

    private void readKeyword(Node nKeyword, AdChannel channel) {
        if (!(nKeyword instanceof Element))
            return;
        Element eKeyword = (Element) nKeyword;
        // An absent value attribute reads as an empty string, which is added like any other
        // keyword.
        String keyword = eKeyword.getAttribute("value");
        channel.addKeyword(keyword);
    }

}
