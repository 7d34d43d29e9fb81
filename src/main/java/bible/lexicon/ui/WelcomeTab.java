package bible.lexicon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

public class WelcomeTab extends TabBase {

    private final WebView vContent;

    public WelcomeTab(Context context) {
        super(context, R.layout.htmlcontent_tab);

        // The shared tab layout has a tools bar, which this page does not use.
        content.findViewById(R.id.idTabHtmlTools).setVisibility(View.GONE);

        vContent = content.findViewById(R.id.idTabHtmlContent);
        vContent.setBackgroundColor(this.context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));
        vContent.getSettings().setJavaScriptEnabled(false);
        // Both overloads pass the URL to the same handler, so older and newer WebView callbacks
        // behave alike.
        vContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleWelcomeUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleWelcomeUrl(request != null && request.getUrl() != null ? request.getUrl().toString() : null);
            }
        });
        iniText();
    }

    public void iniText()
    {
        // Each size converts a base pixel value to sp, adds 2 sp plus the tab's font offset, then
        // converts back to pixels. The h1 and h2 sizes start from 14 and 13 instead of 12. The
        // onclick strings must match the template exactly, or that link stays as "#" and does
        // nothing.
        String str = context.getString(R.string.welcomeTabHtml).replace("{fontsize}", "" + Utils.sp2px(Utils.px2sp(12f) + 2.0f + fontSizeOffset)).
        replace("{fontsizeh1}", "" + Utils.sp2px(Utils.px2sp(14f) + 2.0f + fontSizeOffset)).
        replace("{fontsizeh2}", "" + Utils.sp2px(Utils.px2sp(13f) + 2.0f + fontSizeOffset)).
        replace("{fontcolor}", Utils.getTextColorOfModeStr()).
        replace("{content}", context.getString(R.string.welcomeTabText)).
        replace("{email}", "support@mail.example").
        replace("href=\"#\" onclick=\"openEmail.onClick(); return false;\"", "href=\"app://welcome/email\"")
        .replace("href=\"#\" onclick=\"openTutorial.onClick(); return false;\"", "href=\"app://welcome/tutorial\"")
        .replace("href=\"#\" onclick=\"openTranslationEmail.onClick(); return false;\"", "href=\"app://welcome/translation\"")
        .replace("href=\"#\" onclick=\"openHelp.onClick(); return false;\"", "href=\"app://welcome/help\"")
        .replace("onclick=\"openFacebookPage.onClick(); return false;\" href=\"#\"", "href=\"app://welcome/facebook\"")
        ;

        // There is no base URL, so relative links have nothing to resolve against.
        vContent.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
    }

    private boolean handleWelcomeUrl(String url) {
        if (url == null || url.length() == 0)
            return false;

        Uri uri = Uri.parse(url);
        if ("app".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getLastPathSegment();
            if ("email".equals(path)) {
                Utils.sendMail("support@mail.example", MainActivity.hThis.getString(R.string.welcomeTabEmailSubject).replace("{version}", Config.appVersion), null);
            } else if ("tutorial".equals(path)) {
                // A message box appears only when no app can open the tutorial URL.
                if (!Utils.openExternalUrl(Config.tutorialDownloadUrl))
                    DialogBoxes.box(context.getResources().getString(R.string.modulelistModulesNoYoutubeApp));
            } else if ("translation".equals(path)) {
                Utils.sendMail("support@mail.example", MainActivity.hThis.getString(R.string.welcomeTabTranslationEmailSubject), null);
            } else if ("help".equals(path)) {
                MainActivity.hThis.tabs.add(MainActivity.hThis.getString(R.string.helpTabTitle), new HelpTab(MainActivity.hThis));
            } else if ("facebook".equals(path)) {
                openFacebookPage();
            }

            return true;
        } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            Utils.openExternalUrl(url);
            return true;
        }

        return false;
    }

    private void openFacebookPage() {
        // If the package lookup or the launch throws, the catch opens the page's web address
        // instead.
        try {
            // Opens the page in the Facebook app when it is installed, otherwise in the browser
            MainActivity.hThis.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            MainActivity.hThis.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/000000000000000")));
        } catch (Exception e) {
            Utils.openExternalUrl("https://www.facebook.com/examplepage/");
        }
    }
}
