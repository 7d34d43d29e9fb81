package bible.lexicon.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import bible.lexicon.AppTestBase;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.controls.NavigationDrawer;

/**
 * The app's start (README: mvn -Pstart test): Robolectric, the host here, starts MainActivity on a
 * fresh app folder with the catalogue stand-in running, then this prints what the screen shows and
 * saves a screenshot of the window.
 */
@Config(qualifiers = "w400dp-h700dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity app = startApp();
        System.out.println("Catalogue stand-in: " + bible.lexicon.Config.downloadUrl);
        System.out.println("App folder: " + bible.lexicon.Config.appDir);
        TabsHandler.DataTabsHandler selected = app.tabs.getSelected();
        System.out.println("Tabs:");
        for (int i = 0; i < app.tabs.getCount(); i++) {
            TabsHandler.DataTabsHandler tab = app.tabs.getData(i);
            System.out.println((tab == selected ? " * " : "   ") + tab.title + "  (" + tab.content.getClass().getSimpleName() + ")");
        }
        ListView drawerList = app.findViewById(R.id.idDrawerList);
        System.out.println("Drawer:");
        for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
            NavigationDrawer.DrawerMenuData row = (NavigationDrawer.DrawerMenuData) drawerList.getAdapter().getItem(i);
            System.out.println((row.isSubitem ? "     " : "   ") + row.title + "  [" + row.id + "]");
        }
        View window = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
