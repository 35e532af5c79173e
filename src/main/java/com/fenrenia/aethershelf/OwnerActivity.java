/*
 * Builds an owner dashboard entirely in code on top of one vertical column inside a scroll view.
 * onCreate lays out the shell, then load fetches the overview, press-release, dashboard and
 * support endpoints in turn on a single worker thread and posts render back to the main thread.
 * render clears the column and rebuilds every section in on-screen order, wiring jump buttons,
 * owner grant and revoke, release toggles, account paging, reader reports and reader lookup. Most
 * mutating actions run on the same worker and then call load again, while pending flags stop a
 * second submission until the first returns.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Owner workbench: deployment totals, release controls, owner roles,
// service health, account administration and reader reports with a
// reply and a handled action.
public class OwnerActivity extends Activity {
    /**
     * Theme colours, resolved in onCreate before any view exists; every helper reads them, so they
     * must be set before the first heading or fine call.
     */
    private int INK, CARD, VIOLET, MUTED, TEXT;
    /**
     * One worker thread runs every network call in submission order, so a reload queued after a
     * mutation always starts after that mutation has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; worker results reach the views only through ui.post, because Android
     * views may be touched only on the thread that created them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept so the navigation and jump buttons can call smoothScrollTo with a heading's getTop
     * inside content.
     */
    private ScrollView dashboardScroll;

    /**
     * The single column that heading, fine, addLine and space append to; screens are replaced by
     * removeAllViews followed by new appends.
     */
    private LinearLayout content;
    /**
     * Recreated on every render; loadAccounts compares the container it captured against this
     * field to drop responses that belong to an older render.
     */
    private LinearLayout accountResults;
    /**
     * Kept as a field so an account row's details button can fill it in before starting a lookup.
     */
    private EditText lookupField;
    private LinearLayout lookupResults;
    /**
     * Fetched on the worker thread during load and set on the main thread just before render; null
     * means that fetch failed and the release controls are not drawn.
     */
    private JSONObject releaseStatus;
    /**
     * Same thread handoff as releaseStatus; null hides the health figures and the audit list.
     */
    private JSONObject operations;
    /**
     * Paging state for account search: the query captured at the last search click, and the
     * server's next cursor, where null means no further page.
     */
    private String accountQuery = "";
    private String accountCursor;
    /**
     * Allows only one account request at a time; it is cleared on the main thread on both success
     * and failure.
     */
    private boolean accountBusy;
    /**
     * Separates a failed or malformed support fetch (false) from a list that loaded but is empty
     * (true with zero length).
     */
    private boolean reportsAvailable;
    /**
     * Set before the release POST and cleared when its result posts back; buttons built while it
     * is true are disabled, and clicks check it again.
     */
    private boolean releaseChangePending;
    /**
     * Same guard for owner grant and revoke requests, checked in the entry dialog, the
     * confirmation and changeRole.
     */
    private boolean roleChangePending;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Colours are read here, before any view is created, so the helpers below pick up the
        // current palette.
        INK = Palette.ink(this); CARD = Palette.card(this);
        VIOLET = Palette.accent(this); MUTED = Palette.muted(this); TEXT = Palette.text(this);

        ScrollView scroll = new ScrollView(this);
        dashboardScroll = scroll;
    scroll.setBackgroundColor(INK);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // Horizontal padding of 20dp converted to pixels; it is reused unchanged whenever the insets
    // are applied again.
    int base = dp(20);
    content.setPadding(base, dp(24), base, dp(24));

    // Apply top and bottom system insets
    scroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            // Only top and bottom change: each becomes 24dp plus the system bar inset. With
            // density 2 and a 48px status bar, the top padding is 48 + 48 = 96px, and it is
            // recomputed on every insets dispatch.
            content.setPadding(base, dp(24) + insets.getSystemWindowInsetTop(),
                              base, dp(24) + insets.getSystemWindowInsetBottom());
            // Insets are returned unchanged, so later listeners still receive them.
            return insets;
        }
    });
    scroll.addView(content);
    setContentView(scroll);

        // Placeholder text stays on screen until load posts either render or the error message.
        heading("Owner settings");
        fine("Loading the deployment…");
        load();
    }

    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Only the overview fetch is required: if it fails, the outer catch replaces the screen with
     * an owner-rights message and the other three fetches are skipped. The release, dashboard and
     * support fetches each fail on their own, becoming null or an empty list, so one broken
     * endpoint does not block the others.
     */
    private void load() {
        // An action that finishes after the screen is destroyed reloads nothing.
        if (isDestroyed()) return;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                final JSONObject overview = Api.getJson(OwnerActivity.this, "/api/owner/overview");
                // These are fetched into locals and copied to the fields in the post, just before
                // render, so a later load never changes the fields while a render reads them.
                JSONObject release, dashboard;
                try { release = Api.getJson(OwnerActivity.this, "/api/owner/press-release"); } catch (Exception releaseUnavailable) { release = null; }
                try { dashboard = Api.getJson(OwnerActivity.this, "/api/owner/dashboard"); } catch (Exception diagnosticsUnavailable) { dashboard = null; }
                JSONArray support = new JSONArray();
                // False unless this load's fetch succeeds, so an earlier success does not carry
                // over when this fetch fails.
                boolean available = false;
                try {
                    JSONObject reportWrapper = Api.getJson(OwnerActivity.this, "/api/owner/support");
                    JSONArray loadedReports = reportWrapper.optJSONArray("reports");
                    // A response without a "reports" array counts as unavailable, not as an empty
                    // inbox.
                    available = loadedReports != null;
                    if (loadedReports != null) support = loadedReports;
                } catch (Exception ignored) { /* leave the inbox empty rather than blocking overview */ }
                // Final copy so the posted Runnable can capture whichever list ended up chosen.
                final JSONArray reports = support;
                final JSONObject loadedRelease = release, loadedOperations = dashboard;
                final boolean loadedAvailable = available;
                ui.post(new Runnable() { @Override public void run() {
                    releaseStatus = loadedRelease; operations = loadedOperations; reportsAvailable = loadedAvailable;
                    render(overview, reports);
                } });
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    // The whole column is cleared, so any earlier dashboard is gone and only the
                    // heading and the exception's message remain.
                    content.removeAllViews(); heading("Owner settings");
                    fine("This needs owner rights. " + e.getMessage());
                } });
            }
        } });
    }

    /**
     * Rebuilds the whole dashboard from the overview JSON plus the fields load filled in. The
     * order of helper calls is the on-screen order, and each section heading's TextView is kept so
     * a navigation button can scroll to it once it exists.
     */
    private void render(JSONObject o, final JSONArray reports) {
        content.removeAllViews();
        heading("Owner dashboard");
        // Back closes the activity without any network call.
        Button back = dashboardButton("Back");
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        content.addView(back, margin(0, dp(4)));

        LinearLayout dashboardNav = new LinearLayout(this);
        content.addView(dashboardNav, margin(dp(2), dp(6)));
        Button navOverview = dashboardButton("Overview");
        Button navOwners = dashboardButton("Owners");
        Button navSupport = dashboardButton("Support");
        // Overview scrolls to the very top; the other navigation buttons get their listeners
        // later, once their target headings have been added.
        navOverview.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dashboardScroll.smoothScrollTo(0, 0); }
        });
        Button[] navButtons = new Button[] { navOverview, navOwners, navSupport };
        for (Button navButton : navButtons) {
            // Width 0 with weight 1 gives the three buttons equal shares of the row.
            dashboardNav.addView(navButton, new LinearLayout.LayoutParams(0, dp(48), 1f));
        }

        LinearLayout dashboardJumps = new LinearLayout(this);
        content.addView(dashboardJumps, margin(0, dp(6)));
        Button jumpPress = dashboardButton("Press");
        Button jumpHealth = dashboardButton("Health");
        Button jumpAccounts = dashboardButton("Accounts");
        Button jumpAudit = dashboardButton("Audit");
        for (Button jumpButton : new Button[] { jumpPress, jumpHealth, jumpAccounts, jumpAudit }) {
            // Smaller text fits four equal-weight buttons across one row.
            jumpButton.setTextSize(11f);
            dashboardJumps.addView(jumpButton, new LinearLayout.LayoutParams(0, dp(44), 1f));
        }

        // If the overview has no counts object, the whole deployment section is left out; missing
        // keys inside it show as 0.
        JSONObject counts = o.optJSONObject("counts");
        if (counts != null) {
            heading("This deployment");
            fine("Accounts: " + counts.optInt("accounts", 0));
            fine("Books on shelves: " + counts.optInt("books", 0));
            fine("Readable files: " + counts.optInt("readable", 0));
            fine("Press listings: " + counts.optInt("listed", 0) + " of " + counts.optInt("works", 0));
            // Bytes are divided by 1024 three times, so 5368709120 bytes shows as 5.00 GiB; a
            // missing storedBytes becomes 0.
            double storedGiB = counts.optLong("storedBytes") / 1024d / 1024d / 1024d;
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            fine("Logical stored book size: " + String.format(Locale.US, "%.2f GiB", storedGiB));
            fine("Import events: " + counts.optLong("ingestEvents") + " | Google connections: " + counts.optLong("googleConnections"));
        }

        final JSONArray owners = o.optJSONArray("owners");
        // getTop is read at click time, after layout, so the scroll lands on the heading's current
        // position.
        final TextView ownersTarget = heading("Owners");
        navOwners.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dashboardScroll.smoothScrollTo(0, ownersTarget.getTop());
            }
        });
        JSONObject currentOwnerProfile = Api.user(this);
        // The viewer's sub is compared with each owner's userId; with no stored profile it is
        // empty, and then no revoke buttons appear.
        final String viewerSub = currentOwnerProfile == null ? "" : currentOwnerProfile.optString("sub", "");
        if (owners == null || owners.length() == 0) { fine("No owners recorded yet."); }
        else for (int i = 0; i < owners.length(); i++) {
            final JSONObject ownerRecord = owners.optJSONObject(i);
            if (ownerRecord == null) continue;
            addLine(ownerRecord.optString("note", "Owner"));
            fine(ownerRecord.optString("userId", ""));
            String since = ownerRecord.optString("grantedAt", "");
            // Only the first ten characters of grantedAt are shown; a shorter string is shown
            // whole, and an empty one is skipped.
            if (!since.isEmpty()) fine("since " + since.substring(0, Math.min(10, since.length())));
            final String targetUserId = ownerRecord.optString("userId", "");
            String grantedBy = ownerRecord.optString("grantedBy", "");
            // Owners whose grantedBy names one of these two configuration lists get no revoke
            // button.
            boolean managedByConfiguration = "OWNER_SUBS".equals(grantedBy)
                    || "OWNER_EMAILS".equals(grantedBy);
            // Revoke appears only when the viewer and the target are both known, differ from each
            // other, more than one owner entry exists and the owner is not configuration-managed.
            // With owners A and B viewed by A, only B's row gets the button. The length check
            // counts null entries too.
            if (!viewerSub.isEmpty() && !targetUserId.isEmpty() && !viewerSub.equals(targetUserId)
                    && owners.length() > 1 && !managedByConfiguration) {
                Button revoke = dashboardButton("Revoke owner access");
                revoke.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Revocation passes an empty note; changeRole sends the note only for
                        // grants.
                        confirmRoleChange(targetUserId, "", false);
                    }
                });
                content.addView(revoke, margin(dp(4), dp(4)));
            }
            space();
        }
        // Grant is offered whatever the owner list holds; enterOwnerAccount collects the target
        // account id.
        Button grantOwner = dashboardButton("Grant owner access");
        grantOwner.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            enterOwnerAccount();
        } });
        content.addView(grantOwner, margin(dp(6), dp(8)));

        final TextView pressTarget = heading("Press release");
        jumpPress.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dashboardScroll.smoothScrollTo(0, pressTarget.getTop());
        } });
        // Without release status no buttons are drawn, so no change can be posted with an unknown
        // revision.
        if (releaseStatus == null) {
            fine("Release settings unavailable. Refresh before making changes.");
        } else {
            boolean publishingOpen = releaseStatus.optBoolean("publishingOpen");
            boolean checkoutOpen = releaseStatus.optBoolean("checkoutOpen");
            boolean publishingLocked = releaseStatus.optBoolean("publishingLocked");
            boolean checkoutLocked = releaseStatus.optBoolean("checkoutLocked");
            boolean paymentReady = releaseStatus.optBoolean("paymentReady");
            boolean publishingRequested = releaseStatus.optBoolean("publishingRequested");
            // A missing revision becomes -1, and releaseButton disables every button whose
            // revision is below zero.
            final long revision = releaseStatus.optLong("revision", -1);
            fine("Publishing: " + (publishingOpen ? "Open" : "Coming Soon") + " | Checkout: " + (checkoutOpen ? "Open" : "Closed"));
            fine("Community, Library, Audio and existing purchases are independent.");
            if (publishingLocked) fine("Publishing is locked by deployment configuration.");
            if (!paymentReady || checkoutLocked) fine("Checkout requires configured payment delivery and no deployment lock.");
            // The last two arguments are the target publishing and checkout states that will be
            // posted. This one opens publishing only, and only when it is neither locked nor
            // already open.
            releaseButton("Open Press only", !publishingLocked && !publishingOpen, revision, true, false);
            // Checkout can open only after publishing is open, checkout is closed and unlocked,
            // and payment is ready.
            releaseButton("Enable checkout", publishingOpen && !checkoutOpen && !checkoutLocked && paymentReady,
                    revision, true, true);
            // This posts the same target as "Open Press only" (publishing on, checkout off) but is
            // enabled only while both were requested and publishing is not locked.
            releaseButton("Close checkout", publishingRequested
                    && releaseStatus.optBoolean("checkoutRequested") && !publishingLocked, revision, true, false);
            // This targets both flags off and is enabled whenever publishing was requested, even
            // if it is locked.
            releaseButton("Close Press", publishingRequested, revision, false, false);
            fine("Release revision: " + revision);
        }

        // Deployment configuration and recent signups.
        JSONObject configuration = o.optJSONObject("config");
        if (configuration != null) {
            heading("Configuration");
            fine("Site: " + configuration.optString("origin", ""));
            fine("Publishing terms: " + configuration.optString("termsVersion", "—"));
            fine("Checkout: " + (configuration.optBoolean("checkoutOpen", false) ? "open" : "closed — nothing can be bought"));
            fine("Google Play Books: " + (configuration.optBoolean("googleConfigured", false) ? "configured" : "not configured"));
            // The explicit null check makes a JSON null show as "no domain set" instead of going
            // through optString.
            String inboxDomain = configuration.isNull("inboxDomain") ? "" : configuration.optString("inboxDomain", "");
            fine("Email ingest: " + (inboxDomain.isEmpty() ? "no domain set" : inboxDomain));
            fine("Owner by address list: " + (configuration.optBoolean("ownerEmailsConfigured", false) ? "set" : "not set"));
            fine("Owner by account id list: " + (configuration.optBoolean("ownerSubsConfigured", false) ? "set" : "not set"));
        }

        JSONArray recentAccounts = o.optJSONArray("recentAccounts");
        if (recentAccounts != null && recentAccounts.length() > 0) {
            heading("Recently joined");
            // Shows at most the first five accounts in the order the server sent them.
            for (int i = 0; i < Math.min(5, recentAccounts.length()); i++) {
                JSONObject account = recentAccounts.optJSONObject(i);
                if (account == null) continue;
                // A blank "who" falls back to user_id; created_at is cut to ten characters, or
                // kept whole if shorter.
                String who = account.optString("who", "");
                fine((who.isEmpty() ? account.optString("user_id", "") : who)
                        + " · " + account.optString("created_at", "").substring(0, Math.min(10, account.optString("created_at", "").length())));
            }
        }

        final TextView healthTarget = heading("Service health and operations");
        jumpHealth.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dashboardScroll.smoothScrollTo(0, healthTarget.getTop());
        } });
        if (operations == null) {
            fine("Diagnostics unavailable. Refresh to retry.");
        } else {
            JSONObject health = operations.optJSONObject("health");
            if (health != null) {
                fine("Database: " + health.optString("database") + " | Storage: " + health.optString("storage"));
                fine(health.optString("integrations"));
            }
            fine("Checked: " + operations.optString("checkedAt"));
            JSONObject operationCounts = operations.optJSONObject("counts");
            // Each pair is a dashboard count key and its label, printed in this order; a missing
            // key prints 0 through optLong.
            String[][] operationLabels = {{"audiobooks","Audiobooks"},{"missingCovers","Missing covers"},{"openReports","Open reports"},{"reports","All reports"},{"entitlements","Entitlements"},{"missingEntitlementBooks","Missing entitlement shelf entries"},{"communityListings","Community listings"},{"activeLoans","Active loans"},{"sourceLocks","Source mutation locks"},{"expiredUploads","Expired unfinished audio uploads"}};
            // With no counts object, only the health, checked-at and closing note lines appear.
            if (operationCounts != null) for (String[] item: operationLabels) fine(item[1] + ": " + operationCounts.optLong(item[0]));
            fine("Missing references and locks require review, not automatic deletion.");
        }

        final TextView accountsTarget = heading("Account administration");
        jumpAccounts.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dashboardScroll.smoothScrollTo(0, accountsTarget.getTop());
        } });
        // A local field captured by the search listener; its text is read only when the search
        // button is clicked.
        final EditText accountSearch = new EditText(this);
        accountSearch.setHint("Name, exact email or account ID");
        accountSearch.setTextColor(TEXT); accountSearch.setHintTextColor(MUTED); accountSearch.setSingleLine(true);
        content.addView(accountSearch);
        Button searchAccounts = dashboardButton("Search / list accounts");
        content.addView(searchAccounts, margin(dp(4), dp(4)));
        // A fresh container on each render, so responses captured against an older container fail
        // the identity check in loadAccounts.
        accountResults = new LinearLayout(this);
        accountResults.setOrientation(LinearLayout.VERTICAL);
        content.addView(accountResults);
        searchAccounts.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Clicks are ignored while a request is in flight, so the query and cursor cannot
            // change under it.
            if (accountBusy) return;
            accountQuery = accountSearch.getText().toString().trim();
            // A new search always starts from the first page, dropping the cursor from the
            // previous query.
            accountCursor = null;
            loadAccounts(false);
        } });

        // ── Reader reports ──
        final TextView reportsTarget = heading("Reader reports");
        navSupport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dashboardScroll.smoothScrollTo(0, reportsTarget.getTop());
            }
        });
        // A failed fetch and an empty inbox get different messages, based on reportsAvailable.
        if (!reportsAvailable) {
            fine("Reader reports unavailable. Refresh to retry.");
        } else if (reports.length() == 0) {
            fine("No one has reported a problem with a book.");
        } else {
            // The first pass only counts reports whose status is exactly "open"; the second pass
            // draws every non-null report.
            int open = 0;
            for (int i = 0; i < reports.length(); i++) {
                JSONObject r = reports.optJSONObject(i);
                if (r != null && "open".equals(r.optString("status"))) open++;
            }
            fine(open + " open of " + reports.length());
            for (int i = 0; i < reports.length(); i++) {
                final JSONObject r = reports.optJSONObject(i);
                if (r == null) continue;
                addLine(r.optString("bookTitle", "A book") + " · " + r.optString("status"));
                fine(r.optString("message", ""));
                String when = r.optString("createdAt", "");
                // The first sixteen characters of createdAt are kept.
                if (!when.isEmpty()) fine(when.substring(0, Math.min(16, when.length())));
                // Reply and Mark handled are offered only for open reports.
                if ("open".equals(r.optString("status"))) {
                    Button reply = new Button(this);
                    reply.setText("Reply to reader");
                    reply.setAllCaps(false); reply.setTextSize(12f); reply.setTextColor(TEXT);
                    GradientDrawable replyBackground = new GradientDrawable();
                    // A 999dp corner radius is larger than the button height, so the ends are
                    // fully rounded.
                    replyBackground.setColor(CARD); replyBackground.setCornerRadius(dp(999));
                    reply.setBackground(replyBackground);
                    reply.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        replyToReader(r);
                    } });
                    // WRAP_CONTENT: the button is as wide as its label and 36dp high.
                    LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
                    replyParams.topMargin = dp(4);
                    content.addView(reply, replyParams);
                    Button resolve = new Button(this);
                    resolve.setText("Mark handled");
                    resolve.setAllCaps(false); resolve.setTextSize(12f); resolve.setTextColor(TEXT);
                    GradientDrawable resolveBackground = new GradientDrawable();
                    resolveBackground.setColor(CARD); resolveBackground.setCornerRadius(dp(999));
                    resolve.setBackground(resolveBackground);
                    resolve.setOnClickListener(new View.OnClickListener() {
                        // The id is read from the captured report at click time; resolve marks the
                        // report handled and reloads the dashboard.
                        @Override public void onClick(View v) { resolve(r.optString("id")); }
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
                    lp.topMargin = dp(4); lp.bottomMargin = dp(8);
                    content.addView(resolve, lp);
                }
                space();
            }
        }

        // ── Find a reader ──
        heading("Find a reader");
        // Static guidance only; the lookup query itself is sent by the button below.
        fine("Search by the email they signed in with, or their account id. Shows what they own and how their last imports went — no payment details involved.");

        // Created here and kept in a field so account rows from later searches can fill it.
        lookupField = new EditText(this);
        lookupField.setHint("email or account id");
        lookupField.setTextColor(TEXT); lookupField.setHintTextColor(MUTED);
        lookupField.setSingleLine(true);
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(CARD); fieldBg.setCornerRadius(dp(12));
        // A one-pixel-scaled border on the card colour marks the field's edge.
        fieldBg.setStroke(dp(1), Palette.stroke(this));
        lookupField.setBackground(fieldBg); lookupField.setPadding(dp(12), dp(10), dp(12), dp(10));
        content.addView(lookupField, margin(dp(8), dp(8)));

        Button lookupButton = new Button(this);
        lookupButton.setText("Look up");
        lookupButton.setAllCaps(false);
        lookupButton.setTextColor(Palette.onAccent(this)); 
        GradientDrawable lookupBackground = new GradientDrawable();
        lookupBackground.setColor(VIOLET);
        lookupBackground.setCornerRadius(dp(999));
        lookupButton.setBackground(lookupBackground);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            // The text is trimmed before lookup, so spaces alone count as empty.
            @Override public void onClick(View v) { lookup(lookupField.getText().toString().trim()); }
        });
        // MATCH_PARENT, so the button spans the column.
        content.addView(lookupButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));

        // Lookup output goes here instead of content, so a new lookup clears only this block.
        lookupResults = new LinearLayout(this);
        lookupResults.setOrientation(LinearLayout.VERTICAL);
        content.addView(lookupResults);

        final TextView auditTarget = heading("Recent administration audit");
        jumpAudit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dashboardScroll.smoothScrollTo(0, auditTarget.getTop());
        } });
        // The audit list comes from the dashboard response, so it is null whenever operations
        // failed to load.
        JSONArray audit = operations == null ? null : operations.optJSONArray("audit");
        fine("Latest 50 owner actions, Press release decisions and Community takedowns. New owner events are recorded from this build onward.");
        if (audit == null) fine("Audit unavailable.");
        else if (audit.length() == 0) fine("No recorded events.");
        else for (int i = 0; i < audit.length(); i++) {
            JSONObject event = audit.optJSONObject(i);
            if (event == null) continue;
            // Each event takes two lines: time and action, then actor (default "System") and
            // target.
            fine(event.optString("at") + " | " + event.optString("action"));
            fine(event.optString("actor", "System") + " | " + event.optString("target"));
        }

        // A Refresh at the foot of the screen reloads the whole dashboard.
        Button refreshDashboard = new Button(this);
        refreshDashboard.setText("Refresh");
        refreshDashboard.setAllCaps(false);
        refreshDashboard.setTextColor(Palette.onAccent(this)); GradientDrawable refreshBackground = new GradientDrawable();
        refreshBackground.setColor(VIOLET);
        refreshBackground.setCornerRadius(dp(999));
        refreshDashboard.setBackground(refreshBackground);
        // The column is cleared to a placeholder before reloading, the same pattern reply and
        // resolve use after success.
        refreshDashboard.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            content.removeAllViews();
            heading("Owner settings");
            fine("Refreshing…");
            load();
        } });
        // Full width, 48dp high, with a 20dp gap above it.
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        refreshParams.topMargin = dp(20);
        content.addView(refreshDashboard, refreshParams);
    }

    /**
     * Fetches the account and, only when one is found, the press works list, then posts
     * renderLookup. The empty-query note and "Looking…" go through fine, so they are appended to
     * content after the Refresh button rather than into lookupResults.
     */
    private void lookup(final String query) {
        if (query.isEmpty()) { fine("Enter an email or account id first."); return; }
        // Old results are cleared at once, before the request starts.
        lookupResults.removeAllViews();
        fine("Looking…");
        worker.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject r = Api.getJson(OwnerActivity.this,
                        "/api/owner/lookup?q=" + Uri.encode(query));
                final JSONObject account = r.optJSONObject("account");
                final JSONArray entitlements = r.optJSONArray("entitlements");
                final JSONArray imports = r.optJSONArray("imports");
                JSONArray pressWorks = new JSONArray();
                // Works are fetched only for a found account; if that fetch fails the list is
                // empty, and renderLookup then shows grants as unavailable.
                if (account != null) {
                    try {
                        JSONObject pressOverview = Api.getJson(OwnerActivity.this, "/api/press");
                        JSONArray discoveredWorks = pressOverview.optJSONArray("works");
                        if (discoveredWorks != null) pressWorks = discoveredWorks;
                    } catch (Exception ignored) { pressWorks = new JSONArray(); }
                }
                final JSONArray offeredWorks = pressWorks;
                ui.post(new Runnable() { @Override public void run() {
                    renderLookup(account, entitlements, imports, offeredWorks);
                } });
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    lookupResults.removeAllViews();
                    // The failure message replaces any partial results.
                    addToLookup("That lookup failed: " + e.getMessage(), true);
                } });
            }
        } });
    }

    /**
     * Draws the lookup result into lookupResults. works is never null here because lookup always
     * passes a JSONArray. An absent account stops after one line, and an empty works list ends the
     * output before any grant buttons.
     */
    private void renderLookup(JSONObject a, JSONArray entitlements, JSONArray imports, JSONArray works) {
        lookupResults.removeAllViews();
        if (a == null) { addToLookup("No account with that email or id.", true); return; }
        final String accountId = a.optString("user_id", "");
        addToLookup(a.optString("name", "Reader") + " · " + a.optString("email", "no email"), false);
        // The count shown is the array length, including any null entries the loop below skips.
        addToLookup("Entitlements shown: " + (entitlements == null ? 0 : entitlements.length()), true);
        if (entitlements != null) {
            for (int i = 0; i < entitlements.length(); i++) {
                JSONObject entry = entitlements.optJSONObject(i);
                if (entry == null) continue;
                addToLookup("· " + entry.optString("title") + " — " + entry.optString("source")
                        + (entry.optInt("on_shelf", 0) == 1 ? " | On shelf" : " | Missing shelf reference - review required"), true);
            }
        }
        if (imports != null && imports.length() > 0) {
            addToLookup("Recent imports", false);
            // At most five imports, in server order.
            for (int i = 0; i < Math.min(5, imports.length()); i++) {
                JSONObject record = imports.optJSONObject(i);
                if (record == null) continue;
                // The text after the dash falls back from detail to source to an empty string.
                addToLookup("· " + record.optString("file_name", "file")
                        + " — " + record.optString("detail", record.optString("source", "")), true);
            }
        }
        if (works.length() == 0) {
            addToLookup("New grants are unavailable while Press is closed or no works are published.", true);
            return;
        }
        addToLookup("Give a work to this reader", false);
        for (int index = 0; index < works.length(); index++) {
            final JSONObject candidate = works.optJSONObject(index);
            if (candidate == null) continue;
            final String candidateId = candidate.optString("id", "");
            String title = candidate.optString("title", "Untitled");
            // A work without an id gets no button, since the grant request could not name it.
            if (candidateId.isEmpty()) continue;
            Button give = new Button(this);
            give.setText("Give \"" + title + "\"");
            give.setAllCaps(false); give.setTextSize(12f); give.setTextColor(TEXT);
            GradientDrawable background = new GradientDrawable();
            background.setColor(CARD); background.setCornerRadius(dp(999));
            give.setBackground(background);
            give.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // accountId is the looked-up user_id; it can be empty if the account JSON
                    // lacked that key.
                    confirmEntitlement(accountId, candidateId, candidate.optString("title", "Untitled"));
                }
            });
            LinearLayout.LayoutParams giveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
            giveParams.topMargin = dp(4);
            lookupResults.addView(give, giveParams);
        }
    }

    /**
     * Asks for a support reason before granting a work without payment. An empty reason must keep
     * the dialog open, which a normal positive-button listener would not allow, so the listener is
     * replaced after show.
     */
    private void confirmEntitlement(final String accountId, final String workId, String title) {
        final EditText reason = new EditText(this);
        reason.setHint("Required support reason");
        // The reason is capped at 500 characters.
        reason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Grant permanent entitlement?")
                .setMessage("Give " + title + " to " + accountId + " without payment?")
                .setView(reason)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Confirm", null)
                .create();
        // getButton is read in the show callback because it returns null before the dialog is
        // shown; this listener replaces the default one that would dismiss.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = reason.getText().toString().trim();
            if (text.isEmpty()) { reason.setError("Reason required"); return; }
            dialog.dismiss();
            // Runs only after a non-empty trimmed reason; the dialog closes first.
            grant(accountId, workId, text);
        }));
        dialog.show();
    }

    /**
     * Posts the grant with confirm set to true and appends the outcome to lookupResults; unlike
     * the other actions it does not reload the dashboard.
     */
    private void grant(final String accountId, final String workId, final String reason) {
        worker.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("accountId", accountId); body.put("workId", workId);
                body.put("note", reason); body.put("confirm", true);
                JSONObject result = Api.postJson(OwnerActivity.this, "/api/owner/entitlements", body);
                ui.post(new Runnable() { @Override public void run() {
                    // alreadyOwned true yields the already-owns message; otherwise the server's
                    // title, or "the work", is shown.
                    addToLookup(result.optBoolean("alreadyOwned", false)
                            ? "That reader already owns it." : "Added: " + result.optString("title", "the work") + ". It will appear in their shelf.", true);
                } });
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    addToLookup("Could not grant it: " + e.getMessage(), true);
                } });
            }
        } });
    }

    /**
     * Loads one page of accounts. With append false it clears the list and starts with an empty
     * cursor; with append true it continues from accountCursor and replaces the trailing More
     * button. The query, cursor and container are captured before the worker runs, so later edits
     * to the fields do not affect this request.
     */
    private void loadAccounts(final boolean append) {
        if (accountBusy) return;
        accountBusy = true;
        // The first page sends after= with an empty value; a later page sends the stored cursor.
        final String cursor = append && accountCursor != null ? accountCursor : "";
        final String query = accountQuery;
        // Captured so the response can tell whether render has since built a new container.
        final LinearLayout container = accountResults;
        if (!append) container.removeAllViews();
        worker.execute(() -> {
            try {
                JSONObject response = Api.getJson(this,
                        "/api/owner/accounts?q=" + Uri.encode(query) + "&after=" + Uri.encode(cursor));
                ui.post(() -> {
                    // Busy is cleared before the staleness check, so a stale response never leaves
                    // searching blocked.
                    accountBusy = false;
                    // A destroyed activity or a rebuilt dashboard means this page belongs to views
                    // that are no longer shown.
                    if (isDestroyed() || container != accountResults) return;
                    JSONArray accounts = response.optJSONArray("accounts");
                    // When appending, drop the previous "More accounts" button
                    if (append && container.getChildCount() > 0)
                        container.removeViewAt(container.getChildCount() - 1);
                    // An empty page still shows the no-match line, even after earlier pages have
                    // already loaded.
                    if (accounts == null || accounts.length() == 0) {
                        TextView empty = new TextView(this); empty.setText("No matching accounts.");
                        empty.setTextColor(MUTED); container.addView(empty);
                    }
                    if (accounts != null) for (int index = 0; index < accounts.length(); index++) {
                        JSONObject account = accounts.optJSONObject(index); if (account == null) continue;
                        String userId = account.optString("user_id");
                        TextView row = new TextView(this); row.setTextColor(TEXT); row.setPadding(0, dp(6), 0, dp(4));
                        // The name falls back to the user id; an is_owner value of 1 labels the
                        // row Owner, and any other value labels it Reader / author.
                        row.setText(account.optString("name", userId) + " | " + (account.optInt("is_owner") == 1 ? "Owner" : "Reader / author") + "\n" + userId + "\n" + account.optInt("shelf_count") + " shelf entries | " + account.optInt("entitlement_count") + " entitlements | " + account.optInt("open_reports") + " open reports");
                        container.addView(row);
                        Button details = dashboardButton("Find reader details");
                        container.addView(details, margin(0, dp(4)));
                        details.setOnClickListener(v -> {
                            // Fills the lookup field, runs the same lookup as the button, then
                            // scrolls to the field's position.
                            lookupField.setText(userId); lookup(userId);
                            dashboardScroll.smoothScrollTo(0, lookupField.getTop());
                        });
                    }
                    // A missing or JSON-null next clears the cursor, so no More button is added.
                    accountCursor = response.isNull("next") ? null : response.optString("next", null);
                    if (accountCursor != null) {
                        Button more = dashboardButton("More accounts");
                        container.addView(more);
                        more.setOnClickListener(v -> loadAccounts(true));
                    }
                });
            } catch (Exception error) {
                // Failures add a line without removing rows already shown; when appending it goes
                // above the More button, which stays last so a retry replaces it.
                ui.post(() -> {
                    accountBusy = false;
                    if (isDestroyed() || container != accountResults) return;
                    TextView failure = new TextView(this); failure.setTextColor(MUTED);
                    failure.setText("Account search failed: " + error.getMessage());
                    container.addView(failure, append ? container.getChildCount() - 1 : container.getChildCount());
                });
            }
        });
    }

    /**
     * Appends one line to lookupResults: muted lines are 12sp in the muted colour, the others 14sp
     * in the text colour.
     */
    private void addToLookup(String t, boolean muted) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextColor(muted ? MUTED : TEXT);
        tv.setTextSize(muted ? 12f : 14f);
        tv.setPadding(0, dp(3), 0, dp(3));
        lookupResults.addView(tv);
    }

    /**
     * Opens a reply editor prefilled with the report's existing ownerNote. On send, the note is
     * patched onto the report, which stays open, and the dashboard reloads so the saved note
     * shows.
     */
    private void replyToReader(final JSONObject report) {
        final EditText reply = new EditText(this);
        reply.setHint("Write a response for the reader…");
        reply.setMinLines(3);
        reply.setMaxLines(6);
        reply.setGravity(Gravity.TOP | Gravity.START);
        reply.setText(report.optString("ownerNote", ""));
        reply.setPadding(dp(12), dp(10), dp(12), dp(10));
        new AlertDialog.Builder(this)
                .setTitle("Reply to reader")
                .setMessage("The reader will see this response in their Aether Shelf report history.")
                .setView(reply)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send reply", (dialog, which) -> {
                    String text = reply.getText().toString().trim();
                    // The standard positive button has already closed the dialog, so the warning
                    // is appended to content instead.
                    if (text.isEmpty()) {
                        fine("Write a response before sending.");
                        return;
                    }
                    worker.execute(() -> {
                        try {
                            JSONObject body = new JSONObject();
                            // Status stays "open"; only resolve changes it to "handled".
                            body.put("status", "open");
                            body.put("note", text);
                            // The report id is appended to the path as-is.
                            Api.patch(this, "/api/owner/support/" + report.optString("id"), body);
                            ui.post(() -> {
                                content.removeAllViews();
                                heading("Owner settings");
                                fine("Reply saved. Refreshing…");
                                load();
                            });
                        } catch (Exception e) {
                            ui.post(() -> fine("Could not send reply: " + e.getMessage()));
                        }
                    });
                })
                .show();
    }

    /**
     * Patches the report's status to handled; on success the dashboard reloads, and on failure a
     * note is appended to the current column.
     */
    private void resolve(final String id) {
        worker.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("status", "handled");
                Api.patch(OwnerActivity.this, "/api/owner/support/" + id, body);
                ui.post(new Runnable() { @Override public void run() {
                    content.removeAllViews();
                    heading("Owner settings");
                    fine("Marked handled. Refreshing…");
                    load();
                } });
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    fine("Could not update that report: " + e.getMessage());
                } });
            }
        } });
    }

    /**
     * The enabled state, the revision and the target flags are fixed when render builds the
     * button, so a button drawn from an old load keeps that load's revision until the next reload.
     */
    private void releaseButton(String label, boolean enabled, final long revision,
                               final boolean publishingOpen, final boolean checkoutOpen) {
        Button button = dashboardButton(label);
        // Disabled when its own condition fails, when the revision is unknown (negative), or while
        // a release change is in flight.
        button.setEnabled(enabled && revision >= 0 && !releaseChangePending);
        content.addView(button, margin(dp(2), dp(4)));
        button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (releaseChangePending) return;
            // Wording follows the target: opening checkout first, then opening publishing alone,
            // otherwise closing both.
            String message = checkoutOpen ? "Open public publishing and allow purchases and free claims?"
                    : publishingOpen ? "Open the Press while keeping checkout closed?"
                    : "Close publishing and checkout? Drafts and purchases remain available.";
            new AlertDialog.Builder(OwnerActivity.this).setTitle(label + "?")
                    .setMessage(message).setNegativeButton("Cancel", null)
                    .setPositiveButton("Confirm", (dialog, which) -> changeRelease(revision, publishingOpen, checkoutOpen))
                    .show();
        } });
    }

    /**
     * Posts the target flags with the revision taken from the last load. The pending flag is
     * cleared on the main thread, and the dashboard reloads after both success and failure, so the
     * buttons are rebuilt from the server's current state.
     */
    private void changeRelease(final long revision, final boolean publishingOpen, final boolean checkoutOpen) {
        if (releaseChangePending) return;
        releaseChangePending = true;
        worker.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("revision", revision);
                body.put("publishingOpen", publishingOpen);
                body.put("checkoutOpen", checkoutOpen);
                body.put("confirm", true);
                Api.postJson(this, "/api/owner/press-release", body);
                ui.post(() -> {
                    releaseChangePending = false;
                    // No toast or reload after the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(this, "Press release settings saved", Toast.LENGTH_SHORT).show();
                    load();
                });
            } catch (Exception error) {
                ui.post(() -> {
                    releaseChangePending = false;
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this).setTitle("Could not change Press release")
                            .setMessage(error.getMessage()).setPositiveButton("OK", null).show();
                    // Reloading after an error brings in the current revision and states for a
                    // retry.
                    load();
                });
            }
        });
    }

    /**
     * A plain button with unchanged case and the theme text colour; the caller adds it and sets
     * its layout.
     */
    private Button dashboardButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(TEXT);
        return button;
    }

    /**
     * Collects an account id (at most 200 characters) and keeps the dialog open while the field is
     * empty, using the same show-callback button override as confirmEntitlement.
     */
    private void enterOwnerAccount() {
        if (roleChangePending) return;
        final EditText accountId = new EditText(this);
        accountId.setSingleLine(true);
        accountId.setHint("Account ID");
        accountId.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Grant owner access")
                .setMessage("Use the account ID the reader copied from Settings.")
                .setView(accountId)
                .setPositiveButton("Continue", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String id = accountId.getText().toString().trim();
                    if (id.isEmpty()) {
                        accountId.setError("Enter an account ID");
                        return;
                    }
                    dialog.dismiss();
                    // Grants made here always carry this fixed note.
                    confirmRoleChange(id, "Granted from the Android owner dashboard", true);
                }));
        dialog.show();
    }

    /**
     * A second confirmation step for both grant and revoke; it is skipped entirely while a role
     * change is pending.
     */
    private void confirmRoleChange(final String userId, final String note, final boolean grant) {
        if (roleChangePending) return;
        String title = grant ? "Grant" : "Revoke";
        new AlertDialog.Builder(this)
                .setTitle(title + " owner access?")
                .setMessage((grant ? "Give full owner access to " : "Remove owner access from ")
                        + userId + "?")
                .setPositiveButton(title, (dialog, which) -> changeRole(userId, note, grant))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Posts the user id to the grant or revoke endpoint, adding the note only for grants. Success
     * shows a toast and reloads; failure shows the error without reloading, so the owner list
     * stays as it was.
     */
    private void changeRole(final String userId, final String note, final boolean grant) {
        if (roleChangePending) return;
        roleChangePending = true;
        worker.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("userId", userId);
                if (grant) body.put("note", note);
                Api.postJson(this, grant ? "/api/owner/grant" : "/api/owner/revoke",
                        body);
                ui.post(() -> {
                    roleChangePending = false;
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(this, grant ? "Owner access granted"
                            : "Owner access revoked", Toast.LENGTH_SHORT).show();
                    load();
                });
            } catch (Exception error) {
                ui.post(() -> {
                    roleChangePending = false;
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Could not change owner access")
                            .setMessage(error.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        });
    }

    /**
     * Full width (MATCH_PARENT) and content height (WRAP_CONTENT) with the given vertical
     * margins.
     */
    private LinearLayout.LayoutParams margin(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Returns the added heading so render can use it as a scroll target.
     */
    private TextView heading(String t) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextColor(TEXT); tv.setTextSize(17);
        tv.setTypeface(Typeface.create("serif", Typeface.BOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14); lp.bottomMargin = dp(6);
        content.addView(tv, lp); return tv;
    }

    private void addLine(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextColor(TEXT); tv.setTextSize(14);
        content.addView(tv);
    }

    private void fine(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextColor(MUTED); tv.setTextSize(12);
        tv.setPadding(0, dp(2), 0, dp(2));
        content.addView(tv);
    }

    /**
     * An 8dp vertical gap between repeated entries such as owners and reports.
     */
    private void space() { View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(8))); content.addView(v); }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.625, dp(20) = 52.5, which
     * rounds to 53.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
