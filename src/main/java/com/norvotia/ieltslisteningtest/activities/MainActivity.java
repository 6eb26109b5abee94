/*
 * Hosts the main screen: a toolbar, a navigation drawer and one fragment container whose content
 * is chosen by the static currentSection and currentTag pair. Drawer choices set that pair and
 * call showSelectedFragment, which clears the back stack and swaps in a fresh fragment from
 * createFragment through a posted Runnable, while other screens call navigateTo to push fragments
 * onto the back stack. The toolbar shows either the drawer icon or a back arrow depending on the
 * section and the back-stack depth. Back presses go from a pushed fragment to the one beneath it,
 * from another section to home, and from home to exit after a second press. onCreate also creates
 * external folders, copies bundled databases from assets on first run, opens the app database and
 * runs the rating launch counter.
 */
package com.norvotia.ieltslisteningtest.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotia.ieltslisteningtest.AppRater;
import com.norvotia.ieltslisteningtest.R;
import com.norvotia.ieltslisteningtest.fragments.HomeFragment;
import com.norvotia.ieltslisteningtest.fragments.TestListFragment;
import com.norvotia.ieltslisteningtest.fragments.VocabListFragment;
import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener {
    /**
     * Section index 0 to 3; it selects the fragment in createFragment and also indexes both the
     * navigation menu items and navTitles. Being static, it keeps its value across activity
     * recreation within the same process.
     */
    public static int currentSection;
    /**
     * Tag given to the fragment placed in the container and later used by findFragmentByTag to
     * tell whether that section is already shown.
     */
    public static String currentTag = "home";
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    /**
     * Set by the first back press on the home screen and cleared two seconds later; a second press
     * while it is set exits.
     */
    boolean exitPending = false;

    private View headerView;
    private ImageView headerImage;

    private Toolbar toolbar;
    private String[] navTitles;

    /**
     * Created in onCreate on the main thread and used to post fragment transactions so they run
     * after the current call returns.
     */
    private Handler handler;


    /**
     * When true, back from a section other than home with an empty back stack returns to home
     * instead of leaving.
     */
    private boolean returnToHomeOnBack = true;

    /**
     * try-with-resources closes both streams even when the copy throws, so the caller only has to
     * remove a partial file.
     */
    private void copyAssetToFile(Context context, String filename, String dstFile) throws IOException {
        try (InputStream in = context.getAssets().open(filename);
             OutputStream out = new FileOutputStream(dstFile)) {
            copyStream(in, out);
            out.flush();
        }
    }

    private void copyStream(InputStream in, OutputStream out)
            throws IOException {
        // Copies in 5 KB chunks; read returns -1 at end of stream, which ends the loop through the
        // else branch.
        byte[] buffer = new byte[5 * 1024];

        while (true) {
            int count = in.read(buffer);

            if (count > 0) {
                out.write(buffer, 0, count);
            } else {
                break;
            }
        }
    }


    /**
     * Hides the drawer icon, shows the up arrow and routes its click to onBackPressed, so the
     * arrow behaves like the system back key.
     */
    private void showBackArrow() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * syncState redraws the drawer icon for the drawer's current state, and a click then opens the
     * drawer from the start edge.
     */
    private void showDrawerIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Section 0 is home, 1 and 2 both use TestListFragment with is_listening set to true or false,
     * and 3 is VocabListFragment with Level 0; any other value falls back to home. A new fragment
     * instance is made on every call.
     */
    private Fragment createFragment() {
        Fragment curFragment = null;
        Bundle extras = null;

        switch (currentSection) {
            case 0:
                curFragment = new HomeFragment();
                break;
            case 1:
                extras = new Bundle();
                extras.putBoolean("is_listening", true);

                curFragment = new TestListFragment();
                break;
            case 2:
                extras = new Bundle();
                extras.putBoolean("is_listening", false);
                curFragment = new TestListFragment();
                break;
            case 3:

                extras = new Bundle();
                extras.putInt("Level", 0);
                curFragment = new VocabListFragment();
                break;
            default:
                curFragment = new HomeFragment();
                break;
        }

        if (extras != null)
            curFragment.setArguments(extras);

        return curFragment;
    }

    /**
     * Each folder is created under the app-specific external files directory only when it is
     * absent, and mkdirs also creates any missing parent folders.
     */
    private void ensureStorageAndDatabases() {
        //create external data folders if not existing
        File externalDir = new File(getExternalFilesDir(null), AppUtils.listeningDir);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.newsKey1);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.newsKey2);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.newsKey3);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.newsKey4);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.newsKey5);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.recordingNews1);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.recordingNews2);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.recordingNews3);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.recordingNews4);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        externalDir = new File(getExternalFilesDir(null), AppUtils.recordingNews5);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        //numbered word set folders 0 to 4
        for (int c = 0; c <= 4; c++) {
            externalDir = new File(getExternalFilesDir(null), AppUtils.wordSetDirPrefix + c);
            if (!externalDir.exists()) {
                externalDir.mkdirs();
            }
        }

        //get db sources from assets folder
        Context context = getApplicationContext();

        //copy appdata.db if not exist
        String destFilePath = context.getFilesDir().getPath() + File.separator + "appdata.db";

        File file = new File(destFilePath);
        // Copies only when the file is missing, so an existing database is never overwritten; on
        // failure the partial file is deleted so the next launch tries again.
        if (!file.exists()) {
            try {
                copyAssetToFile(context, "data/appdata.db", destFilePath);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }

        //copy words1.db if not exist
        destFilePath = context.getFilesDir().getPath() + File.separator + "words1.db";

        file = new File(destFilePath);
        if (!file.exists()) {
            try {
                copyAssetToFile(context, "data/words1.db", destFilePath);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }


        //copy news3.db if not exist
        destFilePath = context.getFilesDir().getPath() + File.separator + "news3.db";

        file = new File(destFilePath);
        if (!file.exists()) {
            try {
                copyAssetToFile(context, "data/news3.db", destFilePath);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
    }

    /**
     * Marks the current menu item and sets the title first. If a fragment with currentTag is
     * already present and checkedFlag is false, meaning no navigateTo call has run since, only the
     * drawer is closed, so choosing the section already shown does nothing. Otherwise the flag is
     * reset, the back stack is cleared and a fresh fragment is posted in.
     */
    private void showSelectedFragment() {
        checkNavigationItem();
        setTitleForSelection();

        //only change frag if the selected is diff from current
        boolean isChangeFragment = true;
        if (getSupportFragmentManager().findFragmentByTag(currentTag) != null) {
            if (!AppUtils.checkedFlag) {
                isChangeFragment = false;
            }
        }

        if (isChangeFragment) {
            AppUtils.checkedFlag = false;
            // Clear the back stack
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // update the main content by replacing fragments
                    Fragment fragment = createFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);


                    fragmentTransaction.replace(R.id.frame, fragment, currentTag);
                    fragmentTransaction.commit();
                }
            };
            // The replacement runs later on the handler, so the drawer closing and indicator
            // update below happen before it.
            handler.post(mPendingRunnable);
        } else {
            drawerLayout.closeDrawers();

            return;
        }


        drawerLayout.closeDrawers();
        invalidateOptionsMenu();

        // Sections other than home show the back arrow even with an empty back stack, which
        // onBackPressed then treats as a return to home.
        if (currentSection != 0) {
            showBackArrow();
        } else {
            showDrawerIcon();
        }
    }

    private void setHeaderImage() {
        headerImage.setImageResource(R.drawable.navheader);
    }

    private void checkNavigationItem() {
        // Relies on the menu item order matching the section indices 0 to 3.
        navigationView.getMenu().getItem(currentSection).setChecked(true);
    }

    private void setTitleForSelection() {
        getSupportActionBar().setTitle(navTitles[currentSection]);
    }

    private void setupDrawer() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Section items set the index and tag and fall through to showSelectedFragment;
                // the store, rating and privacy items open external screens and return early, so
                // the shown section and checked item stay the same.
                switch (menuItem.getItemId()) {
                    case R.id.nav_home:
                        currentSection = 0;
                        currentTag = "home";
                        break;
                    case R.id.nav_listening_test:
                        currentSection = 1;
                        currentTag = "listening";
                        break;
                    case R.id.nav_reading_test:
                        currentSection = 2;
                        currentTag = "reading";
                        break;
                    case R.id.nav_vocab:
                        currentSection = 3;
                        currentTag = "vocab";
                        break;
                    case R.id.nav_more_apps:
                        // Opens a store search for the publisher's apps; if no app handles the
                        // market scheme, nothing happens.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:e-learning"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }

                        return true;
                    case R.id.nav_rate_us:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norvotia.ieltslisteningtest")));
                        } catch (ActivityNotFoundException e) {
                        }

                        return true;
                    case R.id.nav_privacy_policy:
                        // Opens the privacy policy page through whichever app handles web links.
                        Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/eprivacy/ieltsprivacy.html"));
                        startActivity(policyIntent);

                        return true;

                    default:
                        currentSection = 0;
                }

                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);
                menuItem.setChecked(true);

                showSelectedFragment();

                return true;
            }

        });

        // Links the drawer to the toolbar; the open and close overrides only call through to the
        // default behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();
    }

    /**
     * Creates fragmentClass through its no-argument constructor, attaches args if given and pushes
     * it onto the back stack under tag. Setting checkedFlag makes a later drawer choice of a
     * section whose tag is already present rebuild that section instead of being ignored. Any
     * exception, such as a class without a public no-argument constructor, is swallowed and
     * nothing changes on screen.
     */
    public void navigateTo(final Class fragmentClass, final String tag, final Bundle args) {
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = (Fragment) fragmentClass.newInstance();
                    AppUtils.checkedFlag = true;

                    currentTag = tag;
                    if (args != null)
                        fragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    // The named back-stack entry lets the back key undo this replace, and each
                    // change calls onBackStackChanged, which switches the toolbar to the arrow.
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.replace(R.id.frame, fragment, currentTag);
                    fragmentTransaction.commit();

                } catch (Exception e) {
                }


            }
        };
        handler.post(mPendingRunnable);
    }

    public void setActionBarTitle(String newTitle) {
        getSupportActionBar().setTitle(newTitle);
    }

    @Override
    public void onBackStackChanged() {
        updateDrawerIndicator();
    }


    /**
     * Checks run in order: an open drawer is closed first; then a section other than home with an
     * empty back stack goes back to home; then home with an empty stack needs a second press to
     * exit; any other case lets the superclass pop the back stack.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();

        } else {

            if ((returnToHomeOnBack) && (getSupportFragmentManager().getBackStackEntryCount() <= 0) && (currentSection != 0)) {

                currentSection = 0;
                currentTag = "home";
                showSelectedFragment();

            } else {
                if ((getSupportFragmentManager().getBackStackEntryCount() <= 0) && (currentSection == 0)) {
                    if (exitPending)
                        super.onBackPressed();
                    else {
                        exitPending = true;
                        Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();

                        // a second press within two seconds exits
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        }, 2000);
                    }

                } else {
                    super.onBackPressed();
                }


            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        handler = new Handler();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //navigation view
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        headerView = navigationView.getHeaderView(0);
        headerImage = (ImageView) headerView.findViewById(R.id.img_header_bg);

        //load titles for nav menu items
        navTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        setHeaderImage();
        setupDrawer();

        // On restore the fragment manager brings back the previous fragment itself, so none is
        // created here.
        if (savedInstanceState == null) {
            currentSection = 0;
            currentTag = "home";
            showSelectedFragment();
        }

        //check require directories
        ensureStorageAndDatabases();

        //listen for changes in backstack
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Sets the initial toolbar icon for the current section and back-stack depth.
        updateDrawerIndicator();

        //init app database
        AppUtils.initAppDb(MainActivity.this);
        // initAppDb must run first to create AppUtils.appDb, which open and prepare then use.
        AppUtils.appDb.open();
        AppUtils.appDb.prepare();

        //show rate dialog when due
        AppRater.checkLaunchCount(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the arrow when the back stack has entries or the section is not home. For example,
     * home with one pushed fragment gives a count of 1 and the arrow, and popping back to home
     * gives 0 and the drawer icon.
     */
    public void updateDrawerIndicator() {
        boolean isShowArrow = (getSupportFragmentManager().getBackStackEntryCount() > 0) || (currentSection > 0);

        if (isShowArrow) {
            showBackArrow();
        } else {
            showDrawerIcon();
        }
    }
}
