/*
 * Builds and drives the on-screen view of one email: a header with sender, date and a short
 * recipient line, an expandable recipient table, attachment rows, schedule data, reply and forward
 * buttons, and a WebView that shows the body. The constructor runs decorateView once to wire
 * listeners, the renderer and the schedule builder. Later, render() fills the data and forceRender
 * wraps the body in a full HTML page, then loads it after a 300 ms delay. Images that use image
 * maps are swapped for placeholder spans and kept in removedImageWithMaps until the page's script
 * calls back through JsAndroidBridge to restore them. The isCollapsed and isRendered flags decide
 * when rendering actually happens.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.ComposeEmailActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.ThumbnailDownloaderTask;
import com.zalroria.boomerang.storage.Attachment;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.AccountCapabilities;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.HtmlUtils;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailViewBuilder {

    /**
     * Created with no looper argument, so it is bound to the thread that builds this object.
     * Bridge callbacks and the delayed page load use it to get back onto that thread.
     */
    private final Handler handler = new Handler();
    private final View view;
    private final FragmentActivity activity;
    private final boolean heightIsFinal = false;
    private Email email;
    /**
     * While true, render() returns at once. toggleCollapse calls render() again when the view goes
     * from collapsed to expanded.
     */
    private boolean isCollapsed = false;
    private EmailRenderer renderer;
    /**
     * Starts true, so the short recipient line shows and the full table stays hidden until the
     * user toggles it.
     */
    private boolean isRecipientInfoCollapsed = true;
    /**
     * Cleared by disableCollapse. Once false, toggleCollapse returns without changing anything.
     */
    private boolean isCollapseEnabled = true;
    /**
     * Set only when the email had message content at render time. An email that is still loading
     * can therefore be rendered again by the next render() call.
     */
    private boolean isRendered = false;
    /**
     * Category sent with every tracker event from this view. It is also passed on to the schedule
     * builder.
     */
    private String analyticsCategory = "";
    /**
     * Written into the page script as the global delayIdx; it only takes effect on the next page
     * load.
     */
    private int delayIdx = 0;
    /**
     * Created in decorateView, which the constructor runs, and told about analytics category
     * changes afterwards.
     */
    private ScheduleDataViewBuilder schedule;

    // Images with image maps, keyed by map id, to be restored once the DOM is loaded
    private final Map<String, String> removedImageWithMaps = new HashMap<>();

    private class JsAndroidBridge {
        @JavascriptInterface
        public void updateHeight(float newHeight) {
            // Every height report from the page ends up in updateHeight(boolean, float) with the
            // first argument false.
            updateHeight(false, newHeight);
        }

        @JavascriptInterface
        public void finishNavigation(float newHeight) {
            // The page's resetHeight loop calls this every 500 ms until finishedLoading100ms is
            // set. The window load handler also calls it once, 100 ms after load.
            updateHeight(false, newHeight);
        }

        @JavascriptInterface
        public void finishNavigationAndSaveHeight(float newHeight) {
            // Called 500, 1000, 2500 and 5000 ms after window load, so images that load late still
            // produce a height report.
            updateHeight(false, newHeight);
        }

        @JavascriptInterface
        public void detectDates(Object eventsData) {

        }

        @JavascriptInterface
        public void openComposeBookable() {

        }

        @JavascriptInterface
        public void overlayToggled(String isToggled) {
            // The page sends either the marker "outlookOverlay", which only shows a toast, or a
            // boolean string. Any value other than "true" (ignoring case) is stored as false.
            if (isToggled.equals("outlookOverlay")) {
                InAppNotification.showToast(view.getResources().getString(R.string.feature_disabled));
            } else {
                Preferences.setLastUsedBookableOverlaySetting(isToggled.toLowerCase(Locale.getDefault()).equals("true"));
            }
        }

        @JavascriptInterface
        public void domContentLoaded() {
            // The lock keeps this from overlapping removeImageWithMaps. The loop works on a copy
            // of the map, and each restore is posted to handler because WebView calls must run on
            // the UI thread. Clearing afterwards makes each saved image restore only once per
            // load.
            synchronized (removedImageWithMaps) {
                for (Map.Entry<String, String> entry : new HashMap<>(removedImageWithMaps).entrySet()) {
                    handler.post(() -> {
                        // Both values become single-quoted JavaScript strings, so both go through
                        // escape(). For example, id nav with tag <img usemap="#nav"> gives
                        // window.restoreImageWithMap('nav', '<img usemap=\"#nav\">').
                        String restoreScript = "window.restoreImageWithMap('" + escape(entry.getKey()) + "', '" + escape(entry.getValue()) + "');";
                        renderer.evaluateJavascript(restoreScript, null);
                    });
                }
                removedImageWithMaps.clear();
            }
        }

        public String escape(String text) {
            // Backslashes are doubled first, so the backslashes added by the later replacements
            // are not doubled again. For example, a'b becomes a\'b. This method has no
            // @JavascriptInterface annotation, so the page cannot call it.
            return text.replace("\\", "\\\\")
                    .replace("\t", "\\t")
                    .replace("\b", "\\b")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\f", "\\f")
                    .replace("'", "\\'")
                    .replace("\"", "\\\"");
        }

        @JavascriptInterface
        public void addEventClicked(String eventDataId) {

        }

        public void updateHeight(boolean isOutlookCalendar, float newHeight) {

        }
    }

    public EmailViewBuilder(View view, Email email, FragmentActivity activity) {
        // All wiring happens here through decorateView, so the renderer, listeners and schedule
        // builder exist before the first render(). The body is not loaded until render() runs.
        this.view = view;
        this.email = email;
        this.activity = activity;

        decorateView(view);
    }

    public EmailViewBuilder(Email email, FragmentActivity activity) {
        // Inflates full_email_view without a parent. The caller must attach getView() to a
        // container.
        this(LayoutInflater.from(activity).inflate(R.layout.full_email_view, null), email, activity);
    }

    /**
     * Animates a view from height 0 to its measured height. The duration in milliseconds equals
     * the height in dp: 300 px at density 2 gives 150 ms. On the last frame the height becomes
     * WRAP_CONTENT, so later content changes can still resize the view.
     */
    private static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is set to 0 before the view becomes visible, so the first frame does not
        // flash at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    private static void collapse(final View v) {
        // Uses the height from the last measure pass, and the duration follows the same dp rule as
        // expand. The view is set to GONE on the final frame instead of being given a height.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // The height shrinks linearly: with initialHeight 400 and interpolatedTime
                    // 0.25, the height becomes 300.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    public void setAnalyticsCategory(String analyticsCategory) {
        this.analyticsCategory = analyticsCategory;
        // schedule is built during construction, so this check only fails if construction did not
        // finish.
        if (schedule != null) {
            schedule.setAnalyticsCategory(analyticsCategory);
        }
    }

    public void render() {
        // A collapsed view is not rendered; toggleCollapse renders it when it expands. An already
        // rendered view is also skipped.
        if (isCollapsed) return;
        if (isRendered) return;

        // If the email has no content yet, isRendered stays false, so a later render() or
        // updateContent can load the real body in place of the loading placeholder.
        if (email.hasMessageContent()) {
            isRendered = true;
        }

        populateEmailData(view);

        forceRender();
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public View getView() {
        return view;
    }

    public WebView getWebView() {
        // Returns the same view that the renderer field holds.
        return (WebView) view.findViewById(R.id.full_email_renderer);
    }

    public void setDelayIdx(int delayIdx) {
        this.delayIdx = delayIdx;
    }

    /**
     * Runs once from the constructor and returns the view it was given. It fills the header,
     * starts a thumbnail download for the sender's contact and attaches the bridge. It also sets
     * text zoom, wires tap and long-press handlers, builds the schedule section and wires the
     * reply, reply-all and forward buttons.
     */
    private View decorateView(View view) {
        TextView fromWhoTextView = view.findViewById(R.id.full_email_from);
        TextView dateTextView = view.findViewById(R.id.full_email_date);
        Fonts.makeBold(fromWhoTextView);
        Fonts.makeRegular(dateTextView);

        populateHeaderText(view);

        String fromAddress = this.email.getFrom().getAddress();
        EmailContact emailContact = Locator.getEmailContactsManager().getContactFromEmailAddress(fromAddress);
        // Without a matching contact, or without a thumbnail URI, the layout's default sender
        // image stays.
        if (emailContact != null) {
            String fromThumbnail = emailContact.getThumbnailUri();
            ImageView fromContactImage = view.findViewById(R.id.full_email_fromimage);
            if (fromContactImage != null && fromThumbnail != null) {
                Uri imageUri = Uri.parse(fromThumbnail);
                ThumbnailDownloaderTask thumbnailTask = new ThumbnailDownloaderTask(fromContactImage, activity);
                thumbnailTask.executeParallel(imageUri);
            }
        }

        renderer = view.findViewById(R.id.full_email_renderer);
        // Must happen before any loadDataWithBaseURL call, so the page's scripts can find
        // window.JsAndroidBridge when they run.
        renderer.addJavascriptInterface(new JsAndroidBridge(), "JsAndroidBridge");

        setTextZoom(renderer.getSettings());

        View recipientBarBottomContainer = view.findViewById(R.id.full_email_recipient_bottom_container);
        recipientBarBottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the email is expanded, a tap toggles the recipient table. When it is
                // collapsed, the same tap expands the whole email instead.
                if (!isCollapsed) {
                    toggleRecipientInfo(!isRecipientInfoCollapsed);
                } else {
                    toggleCollapse(!isCollapsed, true);
                }
            }
        });
        recipientBarBottomContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only while the table is hidden does a long press open the dialog, and then only
                // for the first To address. It returns false, meaning not consumed, when there are
                // no To recipients or the table is open.
                if (isRecipientInfoCollapsed) {
                    if (email.getTo().isEmpty()) {
                        return false;
                    }
                    String address = email.getTo().get(0).getAddress();
                    return launchCopyAddressAlertDialog(address);
                } else {
                    return false;
                }
            }
        });

        view.findViewById(R.id.full_email_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips collapse state and also closes an open recipient table, so reopening
                // starts with the short line.
                toggleCollapse(!isCollapsed, true);
                if (!isRecipientInfoCollapsed) {
                    toggleRecipientInfo(!isRecipientInfoCollapsed);
                }
            }
        });

        view.findViewById(R.id.full_email_header).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Uses the sender address that was read when the view was decorated.
                return launchCopyAddressAlertDialog(fromAddress);
            }
        });

        // The schedule builder gets the email, the view, the activity and a reference to this
        // builder. The category is set before build() runs.
        schedule = new ScheduleDataViewBuilder(email, view, activity);
        schedule.setAnalyticsCategory(analyticsCategory);
        schedule.setEmailViewBuilder(this);
        schedule.build();
        Fonts.makeRegular((TextView) view.findViewById(R.id.full_email_attachment_title));

        ImageButton replyButton = view.findViewById(R.id.full_email_reply);
        ImageButton replyAllButton = view.findViewById(R.id.full_email_replyall);
        ImageButton forwardButton = view.findViewById(R.id.full_email_forward);
        replyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the unified inbox, the current storage facade is switched to the account that
                // owns this email before the composer opens. The three button handlers differ only
                // in the draft type extra and the event name.
                EmailId inReplyToId = email.getId();
                // Only set correct StorageFacade if in Unified Inbox
                if (Locator.isUnifiedInbox()) {
                    Locator.updateStorageFacade(Locator.getStorageByEmailId(inReplyToId).getEmailAddress().email);
                }
                Intent i = new Intent(activity, ComposeEmailActivity.class);
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.InReplyToId", inReplyToId.toBundle());
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "reply");
                activity.startActivity(i);
                App.getTracker().sendEvent(analyticsCategory, "EmailView Reply");
            }
        });
        replyAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EmailId inReplyToId = email.getId();
                // Only set correct StorageFacade if in Unified Inbox
                if (Locator.isUnifiedInbox()) {
                    Locator.updateStorageFacade(Locator.getStorageByEmailId(inReplyToId).getEmailAddress().email);
                }
                Intent i = new Intent(activity, ComposeEmailActivity.class);
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.InReplyToId", inReplyToId.toBundle());
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "reply-all");
                activity.startActivity(i);
                App.getTracker().sendEvent(analyticsCategory, "EmailView ReplyAll");
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EmailId inReplyToId = email.getId();
                // Only set correct StorageFacade if in Unified Inbox
                if (Locator.isUnifiedInbox()) {
                    Locator.updateStorageFacade(Locator.getStorageByEmailId(inReplyToId).getEmailAddress().email);
                }
                Intent i = new Intent(activity, ComposeEmailActivity.class);
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.InReplyToId", inReplyToId.toBundle());
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "forward");
                activity.startActivity(i);
                App.getTracker().sendEvent(analyticsCategory, "EmailView Forward");
            }
        });

        return view;
    }

    public boolean launchCopyAddressAlertDialog(final String address) {
        // Builds a dialog titled with the address. The positive button starts a new draft
        // addressed to it, and the negative button copies it to the clipboard. The method always
        // returns true, so long-click listeners that return its result mark the event as consumed.
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, ThemeManager.getDialogTheme());
        new AlertDialog.Builder(ctw)
                .setTitle(address)
                .setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(activity, ComposeEmailActivity.class);
                        i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "new");
                        i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.TO", address);
                        activity.startActivity(i);
                        App.getTracker().sendEvent(analyticsCategory, "EmailView Send To");
                    }
                }).setNegativeButton("Copy", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Below API 11 the older text clipboard is used. Otherwise the address is put on
                // the clipboard as plain-text ClipData labelled "sender".
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(address);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("sender", address);
                    clipboard.setPrimaryClip(clip);
                }
                dialog.dismiss();
            }
        }).create().show();
        return true;
    }

    public void updateContent(Email email) {
        // An email equal to the current one is ignored. Otherwise isRendered is cleared and
        // render() runs, which still does nothing while the view is collapsed.
        if (this.email.equals(email)) return;
        this.email = email;
        isRendered = false;
        render();
    }

    private String labelReadReceipts(String text) {
        String address = Locator.getStorageFacade().getEmailAddress().getAddress();
        try {
            address = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            address = address.replaceAll("@", "%40");
        }
        return text.replaceAll(
                "<img\\s+src=\"(https?://\\S+\\.\\S+)/tr/optout-blk-nologo\\.png\\?guid=([[a-z][0-9]\\-]+)\"\\s*/?>",
                "<img src=\"$1/tr/optout-blk-nologo.png?guid=$2&email=" + address + "\"/>");
    }

    private Pair<String, Boolean> removeImages(String textToReplace) {
        // Returns the text with every img whose src does not start with cid: replaced by an empty
        // placeholder tag, and with td background attributes emptied. The boolean says whether
        // anything changed. Images with cid: sources are kept.
        boolean isBodyChanged = false;
        String await = "<img alt=\" \">";
        String originalText = textToReplace;
        textToReplace = textToReplace.replaceAll("<img[^>]*?src=\"(?!cid:).*?\".*?>", await);

        isBodyChanged = !textToReplace.equals(originalText);

        // Because .* is greedy and does not cross newlines, each match runs from a <td to the last
        // > on that line. Every non-empty background="..." inside the match is emptied; for
        // example, <td background="a.png">x</td> becomes <td background="">x</td>.
        String regex = "<td.*(" + "background=\"[^\"]+?\"" + ")" + ".*>";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(textToReplace);

        while (m.find()) {

            String replacement = textToReplace.substring(m.start(), m.end());
            replacement = replacement.replaceAll("background=\"[^\"]+?\"", "background=\"\"");
            // The matcher keeps scanning the original string, while String.replace changes every
            // copy of the matched text in the working string.
            textToReplace = textToReplace.replace(m.group(), replacement);
            isBodyChanged = true;
        }

        return new Pair<>(textToReplace, isBodyChanged);
    }

    // Replaces images that use an image map with placeholder spans
    private String removeImageWithMaps(String textToReplace) {
        // Group 1 captures the map name after #, ignoring case. Each whole tag is stored under
        // that name, and every copy of it becomes <span id="name"/>. If two tags use the same map
        // name, only the last one is kept. Example: <IMG src="p.png" usemap="#nav"> becomes <span
        // id="nav"/> with entry nav.
        String await = "<img[^>]*?usemap=\"#(.*?)\".*?>";
        Pattern p = Pattern.compile(await, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(textToReplace);

        while (m.find()) {
            String imgWithMapId = m.group();
            String removedId = m.group(1);
            synchronized (removedImageWithMaps) {
                removedImageWithMaps.put(removedId, imgWithMapId);
            }
            textToReplace = textToReplace.replace(imgWithMapId, "<span id=\"" + removedId + "\"/>");
        }
        return textToReplace;
    }

    private void forceRender() {
        // Chooses the body source: the HTML part with scripts stripped and read receipts labelled,
        // else escaped plain text, else a bold loading message. The result is wrapped into a full
        // page, image-map images are pulled out, and loading is posted 300 ms later.
        String body;

        if (email.hasHtmlPart()) {
            removeImages(email.getHtmlPart());
            body = wrapWithHtmlBody(labelReadReceipts(HtmlUtils.removeScripts(email.getHtmlPart())));
        } else if (email.hasTextPart()) {
            // & is escaped before < and > so the entities those produce are not escaped again. For
            // example, a<b & c becomes a&lt;b &amp; c inside a pre-wrap div.
            body = wrapWithHtmlBody(
                    "<div class='b4a-plain-text'>" + email.getTextPart().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</div>");
        } else {
            body = wrapWithHtmlBody("<b>" + activity.getString(R.string.loading) + "</b>");
        }

        // Runs on the finished page, so the map entries exist before the page loads and calls
        // domContentLoaded to restore them.
        String finalBody = removeImageWithMaps(body);

        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Gmail accounts load with a fixed base URL and other accounts
                                    // with an empty one; the history URL is about:blank.
                                    // requestLayout asks for a new layout pass after the load
                                    // starts.
                                    renderer.loadDataWithBaseURL(Locator.getStorageFacade().getAccountType() == AccountType.GMAIL ? "https://app.example" : "", finalBody, "text/html", "UTF-8", "about:blank");
                                    renderer.requestLayout();
                                }
                            },
                300);
    }

    private void setTextZoom(WebSettings settings) {
        // Sets the WebView text zoom from the font-size preference and the screen density, but
        // only on phones at API 14 or above. Densities not listed in the switch leave the zoom
        // unchanged.
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }

        // The default preference leaves the scale at 1.0; small, large and xl give 0.9, 1.3 and
        // 1.4.
        float userScale = 1.0f;
        String fontSize = Preferences.getFontSize();
        if ("small".equals(fontSize)) {
            userScale *= 0.9;
        } else if ("large".equals(fontSize)) {
            userScale *= 1.3;
        } else if ("xl".equals(fontSize)) {
            userScale *= 1.4;
        }

        TextView textView = new TextView(App.getContext());
        // This is the default TextView text size in pixels, despite the variable name, and each
        // density case measures against it. Example: large (1.3) at xxhigh density with size 42
        // gives 1 + (42 - 48) / 42 ≈ 0.857, and 1.3 × 0.857 × 140 rounds to 156.
        float dp = textView.getTextSize();
        if (!ConfigUtils.isTablet()) {
            switch (activity.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                    settings.setTextZoom(Math.round(userScale * (1 + ((dp - 22) / dp)) * 100));
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_XHIGH:
                    settings.setTextZoom(Math.round(userScale * (1 + ((dp - 28) / dp)) * 120));
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    settings.setTextZoom(Math.round(userScale * (1 + ((dp - 48) / dp)) * 140));
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    settings.setTextZoom(Math.round(userScale * (1 + ((dp - 64) / dp)) * 160));
                    break;
            }
        }
    }

    private void populateHeaderText(View rootView) {
        // Sets the sender name and the list-style date. The short recipient line draws on To, then
        // Cc, then Bcc.
        TextView fromWhoTextView = rootView.findViewById(R.id.full_email_from);
        TextView dateTextView = rootView.findViewById(R.id.full_email_date);
        fromWhoTextView.setText(email.getFrom().getName());
        dateTextView.setText(Dates.formatDateForMessageListView(email.getEmailSortDate()));

        TextView recipientsView = rootView.findViewById(R.id.full_email_recipients);
        // Recipients are ordered To:,CC:,BCC:
        List<EmailAddress> recipients = new ArrayList<>();
        recipients.addAll(email.getTo());
        recipients.addAll(email.getCc());
        recipients.addAll(email.getBcc());
        String recipientsText = activity.getString(R.string.to) + " " + getShortenRecipientText(recipients);
        recipientsView.setText(recipientsText);
        Fonts.makeRegular(recipientsView);
    }

    private void populateEmailData(View view) {
        // Refreshes the header and the recipient table. Attachment rows are rebuilt: one row for
        // each non-inline attachment, and the whole block is hidden when there are none.
        populateHeaderText(view);
        fillRecipientInfoTable(view);

        LinearLayout attachmentsLayout = view.findViewById(R.id.full_email_attachments);
        // Keeps the first child, which the layout is expected to contain. For example, with 4
        // children this removes the 3 starting at index 1.
        attachmentsLayout.removeViews(1, attachmentsLayout.getChildCount() - 1);

        if (!email.hasNonInlineAttachment()) {
            attachmentsLayout.setVisibility(View.GONE);
        } else {
            attachmentsLayout.setVisibility(View.VISIBLE);
            EmailAttachmentBuilder attachmentBuilder = new EmailAttachmentBuilder(activity);
            for (Attachment attachment : email.getAttachments()) {
                if (!attachment.isInline()) {
                    attachmentsLayout.addView(attachmentBuilder.build(attachment));
                }
            }
        }

        // Posted with zero delay, so the schedule update runs on handler's thread after the
        // current pass finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                schedule.updateContent(email);
            }
        }, 0);
    }

    private String getShortenRecipientText(List<EmailAddress> recipients) {
        // Adds short names, separated by commas, while the text stays within 30 characters, and
        // counts the rest into an "n more" suffix. The separator is added before the length check,
        // so it stays in the text before the suffix. Example: Ann, Bob and a 28-character name
        // give "Ann, Bob, " plus the suffix for 1. An empty list returns an empty string with no
        // suffix.
        String recipientsText = "";

        int i = 0;
        for (EmailAddress r : recipients) {
            if (recipientsText.length() > 0) {
                recipientsText += ", ";
            }
            String name = r.getShortName();
            if (recipientsText.length() + name.length() > 30) {
                break;
            }
            recipientsText += name;
            ++i;
        }
        if (i < recipients.size()) {
            recipientsText += activity.getString(R.string.email_view_n_more, (recipients.size() - i));
        }

        return recipientsText;
    }

    public void disableCollapse() {
        // Once this is called, toggleCollapse ignores every call, so the current expanded or
        // collapsed state stays fixed.
        isCollapseEnabled = false;
    }

    private void fillRecipientInfoTable(View view) {
        // Fills the full recipient table. It reads views from this.view, not from the parameter.
        // The Cc and Bcc rows are only ever made visible here, never hidden again. Each list is
        // cleared before it is refilled, so repeated calls do not duplicate rows. It ends by
        // setting the long date.
        EmailAddress from = email.getFrom();
        List<EmailAddress> to = new ArrayList<>(email.getTo());
        List<EmailAddress> cc = new ArrayList<>(email.getCc());
        List<EmailAddress> bcc = new ArrayList<>(email.getBcc());

        if (!cc.isEmpty())
            this.view.findViewById(R.id.full_email_recipient_cc_row).setVisibility(View.VISIBLE);
        if (!bcc.isEmpty())
            this.view.findViewById(R.id.full_email_recipient_bcc_row).setVisibility(View.VISIBLE);

        TextView fromTextView = this.view.findViewById(R.id.full_email_recipients_from_text);
        TextView dateTextView = this.view.findViewById(R.id.full_email_recipients_date_text);
        LinearLayout toList = this.view.findViewById(R.id.full_email_recipients_to_list);
        LinearLayout ccList = this.view.findViewById(R.id.full_email_recipients_cc_list);
        LinearLayout bccList = this.view.findViewById(R.id.full_email_recipients_bcc_list);

        Fonts.makeRegular(fromTextView);
        Fonts.makeRegular(dateTextView);

        final String fromEmail = from.getAddress();
        String fromName = from.getName();

        // A long press on the sender line opens the send-or-copy dialog for the sender address.
        fromTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return launchCopyAddressAlertDialog(fromEmail);
            }
        });

        if (fromName != fromEmail) {
            SpannableStringBuilder span = new SpannableStringBuilder(fromName + " " + fromEmail);
            span.setSpan(new ForegroundColorSpan(Color.rgb(40, 122, 169)), fromName.length() + 1, fromName.length() + fromEmail.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            fromTextView.setText(span);
        } else {
            SpannableStringBuilder span = new SpannableStringBuilder(fromEmail);
            span.setSpan(new ForegroundColorSpan(Color.rgb(40, 122, 169)), 0, fromEmail.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            fromTextView.setText(span);
        }

        // Each of the three lists gets one row per address, built by createRecipientInfoListItem.
        toList.removeAllViews();

        for (EmailAddress emailAddress : to) {
            String email = emailAddress.getAddress();
            String name = emailAddress.getName();
            toList.addView(createRecipientInfoListItem(name, email));
        }

        ccList.removeAllViews();
        for (EmailAddress emailAddress : cc) {
            String email = emailAddress.getAddress();
            String name = emailAddress.getName();
            ccList.addView(createRecipientInfoListItem(name, email));
        }

        bccList.removeAllViews();
        for (EmailAddress emailAddress : bcc) {
            String email = emailAddress.getAddress();
            String name = emailAddress.getName();
            bccList.addView(createRecipientInfoListItem(name, email));
        }

        dateTextView.setText(Dates.formatDateRecipientInfoTable(email.getEmailSortDate()));
    }

    public View createRecipientInfoListItem(final String name, final String email) {
        // Builds one recipient row using the application context. Tapping it opens a new draft to
        // that address, and a long press opens the send-or-copy dialog. The text is ellipsized at
        // the end and coloured like the sender line.
        TextView textView = new TextView(App.getContext());
        Fonts.makeRegular(textView);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return launchCopyAddressAlertDialog(email);
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ComposeEmailActivity.class);
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "new");
                i.putExtra("com.zalroria.boomerang.ComposeEmailActivity.TO", email);
                activity.startActivity(i);
                App.getTracker().sendEvent(analyticsCategory, "EmailView Send To");
            }
        });

        if (name != email) {
            SpannableStringBuilder span = new SpannableStringBuilder(name + " " + email);
            span.setSpan(new ForegroundColorSpan(Color.rgb(40, 122, 169)), name.length() + 1, name.length() + email.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textView.setText(span);
        } else {
            SpannableStringBuilder span = new SpannableStringBuilder(email);
            span.setSpan(new ForegroundColorSpan(Color.rgb(40, 122, 169)), 0, email.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textView.setText(span);
        }

        return textView;
    }

    public void toggleRecipientInfo(boolean isInfoCollapsed) {
        // Stores the new state, swaps the short line for the table or back, and changes the caret
        // icon. The table is filled only when the To list has no rows, so an email with no To
        // recipients refills it on every toggle.
        isRecipientInfoCollapsed = isInfoCollapsed;

        View recipientTable = view.findViewById(R.id.full_email_recipient_table);
        View recipientText = view.findViewById(R.id.full_email_recipients);
        ImageView recipientCarret = view.findViewById(R.id.full_email_recipient_carret);

        recipientText.setVisibility(isRecipientInfoCollapsed ? View.VISIBLE : View.GONE);
        recipientTable.setVisibility(isRecipientInfoCollapsed ? View.GONE : View.VISIBLE);
        recipientCarret.setImageResource(isRecipientInfoCollapsed ? R.drawable.expand : R.drawable.collapse);

        if (!isRecipientInfoFilled()) fillRecipientInfoTable(recipientTable);
    }

    public boolean isRecipientInfoFilled() {
        // The number of rows in the To list is the only marker of whether the table has been
        // filled.
        LinearLayout toList = view.findViewById(R.id.full_email_recipients_to_list);
        return toList.getChildCount() > 0;
    }

    public void toggleCollapse(boolean shouldBeCollapsed, boolean animate) {
        // Returns early once disableCollapse has been called; otherwise applies the new collapse
        // state.
        if (!isCollapseEnabled) return;

        boolean wasCollapsed = isCollapsed;
        isCollapsed = shouldBeCollapsed;

        view.findViewById(R.id.full_email_content_container).setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.full_email_scheduledata).setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
        // Collapsing hides attachments and the sending indicator. Expanding shows attachments only
        // if there are non-inline ones, and shows the indicator only when storage holds an
        // outgoing child email for this id.
        if (isCollapsed) {
            view.findViewById(R.id.full_email_attachments).setVisibility(View.GONE);
            view.findViewById(R.id.full_email_sending).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.full_email_attachments).setVisibility(email.hasNonInlineAttachment() ? View.VISIBLE : View.GONE);
            StorageFacade storageFacade = Locator.getStorageFacade();
            view.findViewById(R.id.full_email_sending).setVisibility(storageFacade.hasOutGoingChildEmail(email.getId()) ? View.VISIBLE : View.GONE);
        }

        // Runs after isCollapsed is updated, because render() returns early while the view is
        // collapsed. It only runs on a real collapsed-to-expanded change.
        if (!isCollapsed && wasCollapsed) {
            render();
        }

        View contentView = view.findViewById(R.id.full_email_content_container);
        // With animate set, the content container slides closed or open. Without it, its
        // visibility is set directly.
        if (animate && isCollapsed) {
            collapse(contentView);
        } else if (animate && !isCollapsed) {
            expand(contentView);
        } else {
            contentView.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
        }
    }

    private String getCssPadding() {
        String pad = "";
        // Picks the CSS margin for the page body from the screen density. Densities not listed use
        // the default, 16px 32px. Case labels are matched before the default, so XXXHIGH still
        // gets its own margin even though it comes after default.
        switch (activity.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                pad = "margin: 8px 16px;";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                pad = "margin: 12px 24px;";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            default:
                pad = "margin: 16px 32px;";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                pad = "margin: 24px 48px;";
                break;
        }
        return pad;
    }

    private String wrapWithHtmlBody(String body) {
        // Builds the whole HTML document around the body: viewport width, font size, schedule
        // background class, script endpoints, CSS, the inline script that reports height and calls
        // the bridge, and the asset scripts.
        int maxWidth;
        if (ConfigUtils.isTablet()) {
            int contactWidth = 0;

            try {
                // On tablets, the width is the device width minus the thread list's width. The
                // list counts as 416 dp before it has been laid out, and as 0 if the lookup
                // throws. Example: a 1600 px device with an unmeasured list at density 2 gives
                // 1600 - 832 = 768.
                View threadEmailListView = activity.findViewById(R.id.thread_email_list);
                contactWidth = threadEmailListView.getWidth() == 0 ? ConfigUtils.dpToPx(416) : threadEmailListView.getWidth();
            } catch (Exception e) {
                contactWidth = 0;
            }
            int width = Helper.getDeviceWidth(activity) - contactWidth;

            maxWidth = width;
        } else {
            // cap width at 1200
            maxWidth = 1200;
        }

        // Phones start from 1200 and tablets from the computed width. Both are then capped at the
        // WebView width.
        maxWidth = Math.min(Helper.getWebViewWidth(activity), maxWidth);

        StorageFacade storageFacade = Locator.getStorageFacade();
        float docFontSizeDp = 24;
        // Pages that contain any of these table class names use a base size of 12 instead of 24
        // before scaling.
        if (body.contains("b4g-suggest-times-table") || body.contains("b4g-bcal-table") || body.contains("boff-bcal-table")) {
            docFontSizeDp = 12;
        }

        String scaledBody = HtmlUtils.modifyZoomLevels(maxWidth, body);
        float scaledFontSizeDp = Helper.getHtmlScaledTextSize(docFontSizeDp);

        int enableScheduleToolbar = 0;
        ScheduledEmailData data = email.getScheduleData();
        // When the email has send-later or recurring schedule data, the html element gets the
        // strip-background class, which the CSS gives a background image.
        if (data.hasSendLater() || data.hasRecurring()) {
            enableScheduleToolbar = 1;
        }
        String scriptDomain = storageFacade.getNetworkDomain();
        // The network domain gets a path suffix for Gmail, Outlook and Exchange accounts; other
        // account types keep the bare domain. The result feeds the domain, endpoint and
        // inlineEndpoint script variables.
        switch (storageFacade.getAccountType()) {
            case GMAIL:
                scriptDomain += "/android2";
                break;
            case OUTLOOK:
                scriptDomain += "/client";
                break;
            case EXCHANGE:
                scriptDomain += "/android";
                break;
            default:
                break;
        }

        // In the page, DOMContentLoaded waits 100 ms, then starts resetHeight and calls
        // domContentLoaded to restore image maps. resetHeight reports every 500 ms until window
        // load plus 100 ms sets finishedLoading100ms. calculateClientHeight scales the scroll
        // height by clientWidth / scrollWidth: 400 / 800 × 3000 gives 1500. The asset scripts come
        // after the inline script, so its globals already exist when they run.
        return "<!DOCTYPE html><html class='" + ((enableScheduleToolbar != 0) ? "strip-background" : "") + "'>" +
                "<head><meta name='viewport' content='width=" + (maxWidth) + " ,user-scalable=yes'/>" +
                "<title>" + storageFacade.getEmailAddress().getAddress() + "</title>" +
                "<style type='text/css'>" +
                "@font-face {" +
                "font-family: Lato;" +
                "src: url('file:///android_asset/fonts/Lato-Regular.ttf');" +
                "font-weight: normal;" +
                "font-style: normal;" +
                "}" +
                "@font-face {" +
                "font-family: Lato;" +
                "src: url('file:///android_asset/fonts/Lato-Bold.ttf');" +
                "font-weight: bold;" +
                "font-style: normal;" +
                "}" +
                "@font-face {" +
                "font-family: Lato;" +
                "src: url('file:///android_asset/fonts/Lato-Italic.ttf');" +
                "font-weight: normal;" +
                "font-style: italic;" +
                "}" +
                "@font-face {" +
                "font-family: Lato;" +
                "src: url('file:///android_asset/fonts/Lato-Italic.ttf');" +
                "font-weight: normal;" +
                "font-style: oblique;" +
                "}" +
                "@font-face {" +
                "font-family: Lato;" +
                "src: url('file:///android_asset/fonts/Lato-BoldItalic.ttf');" +
                "font-weight: bold;" +
                "font-style: italic;" +
                "}" +
                "@font-face {" +
                "font-family: Lato;" +
                "src: url('file:///android_asset/fonts/Lato-BoldItalic.ttf');" +
                "font-weight: bold;" +
                "font-style: oblique;" +
                "}" +
                "html {" +
                "padding: 0; margin: 0;" +
                "min-width: " + maxWidth + "px;" +
                "width: " + maxWidth + "px;" +
                "}" +
                "html, body {" +
                "font-family: Lato;" +
                "font-size: " + scaledFontSizeDp + "px;" +
                "word-wrap: break-word;" +
                "-webkit-font-feature-settings: \"liga\";" +
                "font-feature-settings: \"liga\";" +
                "-webkit-hyphens: auto;" +
                "-moz-hyphens: auto;" +
                "hyphens: auto;" +
                "-webkit-hyphenate-before: 2;" +
                "-webkit-hyphenate-after: 3;" +
                "hyphenate-lines: 3;" +
                "}" +
                "body { " + getCssPadding() + " }" +
                ".strip-background {" +
                "background: url('file:///android_asset/imgs/schedule_data_background.png');" +
                "}" +
                ".b4a-plain-text { white-space: pre-wrap; font-family: Lato; }" +
                ".MsoNormal, td { margin: 0; }" +
                ".ba-quote-toggle, .ba-quote-toggle:focus {" +
                "background: #EBEBEB; " +
                "color: #666; " +
                "font-size: .8em; " +
                "border: none;" +
                "letter-spacing: 1px; " +
                "user-select: none;" +
                "-webkit-touch-callout: none; " +
                "-webkit-user-select: none;" +
                "}" +
                "* {" +
                "-webkit-tap-highlight-color: rgba(255, 255, 255, 0);" +
                "-webkit-focus-ring-color: rgba(0, 0, 0, 0);" +
                "}" +
                ".b4a-loading .gmail_quote { margin-top: 20px; display: none; }" +
                "</style>" +
                "</head>" +
                "<body class='b4a-loading'>" + scaledBody +
                "<script>" +
                "var version = " + App.VERSION_CODE + ";" +
                "var clientSource = '" + "a" + "';" +
                "var domain = '" + scriptDomain + "';" +
                "var endpoint = '" + scriptDomain + "';" +
                "var inlineEndpoint = '" + scriptDomain + "/inline';" +
                "var emailId = '" + email.getId().toRepr() + "';" +
                "var emailAddress = '" + storageFacade.getEmailAddress().getAddress() + "';" +
                "var delayIdx = " + delayIdx + ";" +
                "var finishedLoading100ms = false;" +
                "var isAccountTypeGmail = " + (storageFacade.getAccountType() == AccountType.GMAIL) + ";" +
                "var BCal_overlay_toggle = \"" + Preferences.getLastUsedBookableOverlaySetting() + "\";" +
                "var canUseBoomerangCalendar = " + new AccountCapabilities(storageFacade.getEmailAddress().getAddress()).canUseBoomerangCalendar() + ";" +
                "function resetHeight(){\n" +
                "   if (!finishedLoading100ms) {\n" +
                "      window.JsAndroidBridge.finishNavigation(calculateClientHeight());\n" +
                "      setTimeout(resetHeight, 500);" +
                "}\n" +
                "}" +
                "function calculateClientHeight(){\n" +
                "      return (document.documentElement.clientWidth / document.documentElement.scrollWidth) * document.documentElement.scrollHeight;\n" +
                "}" +
                "function eventsWithDates(events){\n" +
                "                var eventsData = JSON.parse(events);\n" +
                "                eventsData.forEach(function(result){\n" +
                "                    if (result.hasDate == \"true\") {\n" +
                "                        var eventId = result.id;\n" +
                "                        var link = document.querySelector('a[x-apple-data-detectors-result=\"' + eventId + '\"]');\n" +
                "                        link.setAttribute(\"href\", \"#\");\n" +
                "                        link.setAttribute(\"style\", \"color: #1C85FF;\");\n" +
                "                        link.addEventListener(\"click\", function(){\n" +
                "                            var eventId = this.getAttribute(\"x-apple-data-detectors-result\");\n" +
                "                            window.JsAndroidBridge.addEventClicked(eventId);\n" +
                "                        });\n" +
                "                    }\n" +
                "                }) ;\n" +
                "}" +
                "document.addEventListener(\"DOMContentLoaded\", function(event) {\n" +
                "                setTimeout(function() {\n" +
                "                    resetHeight();\n" +
                "                    window.JsAndroidBridge.domContentLoaded();\n" +
                "                }, 100);\n" +
                "});" +
                "window.onload = function(){\n" +
                "                setTimeout(function() { finishedLoading100ms = true; window.JsAndroidBridge.finishNavigation(calculateClientHeight()); }, 100);\n" +
                "                setTimeout(function() { window.JsAndroidBridge.finishNavigationAndSaveHeight(calculateClientHeight());\n" +
                "                    var eventData = [];\n" +
                "                    var test = document.querySelectorAll('a[x-apple-data-detectors-type=\"calendar-event\"]').forEach(\n" +
                "                                                                                                                    function(link) {\n" +
                "                        var linkData = {\n" +
                "                            \"id\": link.getAttribute(\"x-apple-data-detectors-result\"),\n" +
                "                            \"text\": link.textContent,\n" +
                "                        };\n" +
                "                        link.removeAttribute(\"href\");\n" +
                "                        eventData.push(linkData);\n" +
                "                    });\n" +
                "                }, 500);\n" +
                "                setTimeout(function() { window.JsAndroidBridge.finishNavigationAndSaveHeight(calculateClientHeight()); }, 1000);\n" +
                "                setTimeout(function() { window.JsAndroidBridge.finishNavigationAndSaveHeight(calculateClientHeight()); }, 2500);\n" +
                "                setTimeout(function() { window.JsAndroidBridge.finishNavigationAndSaveHeight(calculateClientHeight()); }, 5000);\n" +
                "};" +
                "</script>" +
                "<script src='file:///android_asset/js/auto-linkify-text.js'></script>" +
                "<script src='file:///android_asset/js/collapse-quoted-text.js'></script>" +
                "<script src='file:///android_asset/js/change-inline-image-src.js'></script>" +
                "<script src='file:///android_asset/js/normalize-fonts.js'></script>" +
                "<script src='file:///android_asset/js/bcal-overlay.js'></script>" +
                "<script src='file:///android_asset/js/date_detection.js'></script>" +
                "</body>" +
                "</html>";
    }
}
