/*
 * Builds a list of tappable buttons for one node's hyperlinks and opens the chosen target when one
 * is tapped. readNode calls extractUris, which gathers candidate URIs into an ordered set without
 * repeats: the note marker, the node's link, relation targets, then URLs and e-mail addresses
 * found in the text and rich content. It turns each URI into a styled button and replaces the
 * inherited mViews list with the result. Each button's label, icon and background depend on how
 * UriHelper classifies its URI. Its click handler switches on the same classification to open a
 * file, show notes, jump to a related node or hand the URI to another app.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.App;
import net.evvonor.UriHelper;
import net.evvonor.activities.MapActivity;
import net.evvonor.cloud.MetaData;
import net.evvonor.license.R;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.views.MapViewKeyListener;

public class UriMenu extends BaseMenu {
    /**
     * Marker URI added when the node has rich content; clicks compare against this exact string to
     * open the notes view instead of launching an intent.
     */
    private static final String NOTE_URL = "content://evvonor/note";
    private static final String TAG = "UriToolbar";
    private static final String EMAIL_REGEX = "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}";
    private static final String URL_REGEX = "\\b(?:(?:https?|ftp|file|content|market)://|www\\.|ftp\\.)[-A-Z0-9+&@#/%=~_|$?!:,.]*[A-Z0-9+&@#/%=~_|$]";

    public UriMenu(MenuBridge menuBridge, Context context) {
        super(menuBridge);
    }

    /**
     * Rebuilds the menu for the given node; a null node leaves the previous buttons in place. The
     * new list is fully built before mViews is cleared.
     */
    public void readNode(final MapModel map, final NodeModel node) {
        if (node != null) {
            final List<View> views = extractUris(map, node);
            mViews.clear();
            mViews.addAll(views);
        }
    }

    // ========== Uri parsing ==========

    private ArrayList<View> extractUris(final MapModel mapModel, final NodeModel node) {
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        // Insertion order sets the button order and the set drops repeats, so a URL found in both
        // the text and the rich content yields one button.
        final LinkedHashSet<String> urls = new LinkedHashSet<String>();
        // find notes
        if (node.richContent != null) urls.add(Uri.parse(NOTE_URL).toString());
        // find links
        if (node.getLink() != null) {
            // The node's link goes through getAbsLink with the map's resource before it is parsed
            // and added.
            urls.add(Uri.parse(node.getAbsLink(mapModel.resource)).toString());
        }
        //find relation
        urls.addAll(extractRelations(mapModel, node));
        // find urls in node content
        urls.addAll(extractMatches(node.getText(), URL_REGEX, "http://"));
        urls.addAll(extractMatches(node.richContent, URL_REGEX, "http://"));
        // find emails in text
        urls.addAll(extractMatches(node.richContent, EMAIL_REGEX, "mailto:"));
        urls.addAll(extractMatches(node.getText(), EMAIL_REGEX, "mailto:"));

        final ArrayList<View> views = new ArrayList<View>();
        // All icons are loaded once per call and shared by every button built below.
        final Drawable webIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.page_world);
        final Drawable fileIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_tag);
        final Drawable imageIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.interal_image);
        final Drawable audioIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_audio);
        final Drawable emailIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_mail);
        final Drawable noteIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.note);
        final Drawable nodeIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_node);
        final Drawable mmIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_mindmap);

        // wrap each link in a button
        for (String url: urls) {
            final Button button = new Button(mapActivity.getApplicationContext());
            String text = url;
            button.setBackgroundResource(R.drawable.gradient_blue_flipped);
            button.setTextColor(Color.BLUE);
            button.setTypeface(null, Typeface.BOLD);
            int padding = App.dpiScale(12);
            button.setPadding(padding, padding, padding, padding);
            button.setCompoundDrawablePadding(App.dpiScale(5));
            final String fUrl = url;

            final String id = UriHelper.getUrlId(url);
            // The file icon is the default; the branches below replace it, so unmatched file or
            // content kinds and the default case keep it.
            button.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
            switch (UriHelper.identify(fUrl)) {
            case FILE:
                // Files, e-mail and unclassified URIs show the id from UriHelper.getUrlId instead
                // of the full URI; web URLs keep the full text.
                text = id;
                switch (UriHelper.identifyFile(fUrl)) {
                case IMAGE:
                    button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
                    break;
                case AUDIO:
                    button.setCompoundDrawablesWithIntrinsicBounds(audioIcon, null, null, null);
                    break;
                case MINDMAP:
                    button.setCompoundDrawablesWithIntrinsicBounds(mmIcon, null, null, null);
                    File file = new File(UriHelper.getFilepath(fUrl));
                    // For a mind-map file, a matching entry among App.maps supplies the label; a
                    // null or empty name keeps the id.
                    ResourceModel rModel = MetaData.findFile(file, App.maps);
                    if (rModel != null && rModel.getName() != null && rModel.getName().length() > 0) {
                        text = rModel.getName();
                    }
                    break;
                }
                break;
            case CONTENT:
                switch(UriHelper.identifyContent(fUrl)) {
                case IMAGE:
                    button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
                    String image = mapActivity.getString(R.string.map_hyperlink_image);
                    text = String.format("%s (%s)", image, id);
                    break;
                case AUDIO:
                    button.setCompoundDrawablesWithIntrinsicBounds(audioIcon, null, null, null);
                    String audio = mapActivity.getString(R.string.map_hyperlink_audio);
                    text = String.format("%s (%s)", audio, id);
                    break;
                case NOTE:
                    button.setCompoundDrawablesWithIntrinsicBounds(noteIcon, null, null, null);
                    button.setBackgroundResource(R.drawable.gradient_green_flipped);
                    text = mapActivity.getString(R.string.map_toolbar_main_notes);
                    break;
                case NODE:
                    final String nodeId = UriHelper.getNodeId(fUrl);
                    // Relation targets are looked up in the map passed in; if no node has that id,
                    // the label stays the full URI.
                    final NodeModel rNode = mapModel.getNode(nodeId);
                    if (rNode != null) {
                        text = App.truncateText(rNode.getText());
                    }
                    button.setCompoundDrawablesWithIntrinsicBounds(nodeIcon, null, null, null);
                    button.setBackgroundResource(R.drawable.gradient_yellow_flipped);
                    break;
                }
                break;
            case WEB:
                button.setCompoundDrawablesWithIntrinsicBounds(webIcon, null, null, null);
                break;
            case EMAIL:
                text = id;
                button.setCompoundDrawablesWithIntrinsicBounds(emailIcon, null, null, null);
                break;
            default:
                text = id;
                break;
            }

            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mark the map as changed
                    mapActivity.getNodeController().getMapModel().changed = true;
                    // Only FILE gets its own branch here; notes, related nodes, web and e-mail
                    // URIs all go through default.
                    switch (UriHelper.identify(fUrl)) {
                    case FILE:
                        String url = fUrl;
                        String sysMime = UriHelper.getMimeType(url);
                        String ext = UriHelper.getExtension(url);
                        String appMime = null;
                        if (ext != null) appMime = "application/" + ext;
                        String filepath = UriHelper.getFilepath(url);
                        File file = new File(filepath);

                        // A missing file is reported and no intent is started.
                        if (!file.exists()) {
                            String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), file.getPath());
                            Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Intent intent;
                        boolean found = false;
                        // Tries the platform MIME type first, then application/<extension>; e.g. a
                        // .pdf link whose system type has no viewer is retried as application/pdf.
                        // Only the first type with a matching activity is launched.
                        for (String mime: new String[]{sysMime, appMime}) {
                            if (mime != null && supportsMime(mapActivity.getPackageManager(), mime)) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), mime);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mapActivity.startActivity(intent);
                                found = true;
                                break;
                            }
                        }
                        // Reached when neither type had a handler or both were null.
                        if (!found) {
                            String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), url);
                            Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        if (NOTE_URL.equals(fUrl)) {
                            // open the node's notes
                            mapActivity.getUIController().doUICommand(MapViewKeyListener.UI_NOTE);
                        } else if (UriHelper.identifyContent(fUrl) == UriHelper.FILE_TYPE.NODE) {
                            final String nodeId = UriHelper.getNodeId(fUrl);
                            // The node is looked up in the controller's current map model, not in
                            // the mapModel captured when the button was built.
                            MapModel mModel = mapActivity.getNodeController().getMapModel();
                            NodeModel rNode = mModel.getNode(nodeId);
                            if (rNode != null) {
                                mapActivity.centreOverNode(rNode, true, true);
                                mapActivity.selectNode(rNode);
                            }
                        } else {
                            try {
                                // Web, e-mail and other URIs go to whatever app handles
                                // ACTION_VIEW; any exception, such as no handler being installed,
                                // is shown as a toast.
                                Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(fUrl));
                                mapActivity.startActivity(browse);
                            } catch (Exception e) {
                                String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), fUrl);
                                Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                }
            });
            views.add(button);
        }
        return views;
    }

    private LinkedHashSet<String> extractMatches(String text, String regex, String protocol) {
        final LinkedHashSet<String> matches = new LinkedHashSet<String>();
        if (text != null) {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String match = matcher.group();
                if (!match.contains(":")) {
                    match = protocol + match;
                }
                match = fixProtocolCase(match);
                matches.add(match);
            }
        }
        return matches;
    }

    /**
     * Produces one node URI per link that touches the node, pointing at the link's other end; null
     * node or map gives an empty set.
     */
    private LinkedHashSet<String> extractRelations(final MapModel mapModel, final NodeModel node) {
        final LinkedHashSet<String> matches = new LinkedHashSet<String>();
        if (node != null && mapModel != null) {
            ArrayList<LinkModel> relations =  mapModel.linkStorage.getLinks(node.getID());
            for (LinkModel relation : relations) {
                String destinationId = relation.getSourceID();
                // Takes the end that is not this node: for a link from A to B, node A yields B and
                // node B yields A; a self-link yields the node itself.
                if (destinationId.equals(node.getID())) {
                    destinationId = relation.getDestinationID();
                }
                final String rUrl = String.format("content://net.evvonor/node/%s", destinationId);
                matches.add(rUrl);
            }
        }
        return matches;
    }

    /**
     * True when at least one activity accepting the default category can view the MIME type.
     */
    private boolean supportsMime(PackageManager packageManager, String mime) {
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(mime);
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns null when there is no colon or the colon is the last character; extractMatches
     * passes neither case, since prefixed hits contain a colon and both patterns end on a
     * non-colon character.
     */
    private String fixProtocolCase(String match) {
        String fixed = null;
        if (match.contains(":")) {
            int colonIndex = match.indexOf(":");
            if (match.length() - 1 != colonIndex) {
                String protocol = match.substring(0, colonIndex).toLowerCase();
                fixed = protocol + match.substring(colonIndex);
            }
        }
        return fixed;
    }

}
