/*
 * Drives the plug-in end to end through ConsoleServer: each test types lines such as "join NAME"
 * or "NAME /command args" and compares what was printed with exact expected lines. Before each
 * test, a fresh server starts in a new temporary folder with Alex and Steve joined, so no data or
 * config carries over between tests. run clears the captured output first, so each assertion sees
 * only what its own lines printed, and said builds the expected text. Tests that test persistence
 * or config stop the server and call start again on the same folder, which loads the saved data
 * and the edited config.
 */
package org.evteno.sociality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.ConsoleServer;

/** Runs the plug-in through the console server, as typed lines, and reads what each player is sent. */
class SocialityTest {

    /**
     * JUnit gives each test its own empty directory, which holds the plugins folder with
     * config.yml and data.yml.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints, including join lines that run later discards.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;

    @BeforeEach
    void start() throws Exception {
        // A new server instance loads a new plug-in object, so config.yml is read again. Joining
        // again by name gives the same UUIDs as before, because ConsoleServer derives them from
        // the name, which lets data saved under those UUIDs apply.
        server = new ConsoleServer(getClass().getClassLoader(), dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        run("join Alex", "join Steve");
    }

    /** Stops the server, changes the data folder's config.yml, and starts again with Alex and Steve online. */
    private void restart(String from, String to) throws Exception {
        // Stopping first runs onDisable, and start then creates a new plug-in that reads the
        // edited file.
        server.stop();
        Path config = dir.toPath().resolve("plugins/Sociality/config.yml");
        // Plain text replacement: if from does not occur in the file, it stays unchanged and the
        // test runs with the old value.
        Files.writeString(config, Files.readString(config).replace(from, to));
        start();
    }

    /** What the server printed while carrying out these lines. */
    private String run(String... lines) {
        // Clearing first drops earlier output, such as the join lines from start.
        output.reset();
        for (String line : lines) server.run(line);
        // Decoded as UTF-8, the same charset the PrintStream writes.
        return output.toString(StandardCharsets.UTF_8);
    }

    private static String said(String... lines) {
        // said("a", "b") gives "a\nb\n", one newline per println.
        return String.join("\n", lines) + "\n";
    }

    private void makeFriends() {
        // Sends a request and accepts it, discarding their output.
        run("Alex /friend add Steve", "Steve /friend accept Alex");
    }

    @Test
    void enablingWritesConfigAndRegistersCommandsForPlayersOnlyAndStoppingSaves() {
        assertTrue(new File(dir, "plugins/Sociality/config.yml").isFile());
        // Each of the seven command names must print exactly this one line for the console.
        for (String command : new String[] {"message", "reply", "friend", "tpa", "tpaccept", "tpdeny", "sociality"}) {
            assertEquals(said("-> CONSOLE: Only players can use this command."), run("console /" + command));
        }
        // Stopping must write data.yml even though nothing changed.
        server.stop();
        assertTrue(new File(dir, "plugins/Sociality/data.yml").isFile());
    }

    @Test
    void messageReachesTheTarget() {
        // The sender's copy is printed before the target's.
        assertEquals(said("-> Alex: [Me -> Steve] hi there", "-> Steve: [Alex -> Me] hi there"),
                run("Alex /msg Steve hi there"));
    }

    @Test
    void replyGoesToTheLastPartner() {
        // Bob's message was the last one Alex took part in, so Alex's reply goes to Bob, while
        // Steve's last partner is still Alex.
        run("join Bob", "Alex /message Steve hi", "Bob /message Alex hey");
        assertEquals(said("-> Alex: [Me -> Bob] yes", "-> Bob: [Alex -> Me] yes"), run("Alex /reply yes"));
        assertEquals(said("-> Steve: [Me -> Alex] back", "-> Alex: [Steve -> Me] back"), run("Steve /r back"));
    }

    @Test
    void friendAddSendsARequestAndARequestBackMakesFriends() {
        // The alias /f is handled like /friend.
        assertEquals(said("-> Alex: Friend request sent to Steve.",
                "-> Steve: Alex sent you a friend request. Type /friend accept Alex to accept."),
                run("Alex /f add Steve"));
        // A player who adds someone with a pending request to them becomes friends at once, with
        // no new request.
        assertEquals(said("-> Steve: You are now friends with Alex.", "-> Alex: You are now friends with Steve."),
                run("Steve /friend add Alex"));
        assertEquals(said("-> Alex: You are already friends with Steve."), run("Alex /friend add Steve"));
    }

    @Test
    void friendAcceptMakesFriends() {
        run("Alex /friend add Steve");
        assertEquals(said("-> Steve: You are now friends with Alex.", "-> Alex: You are now friends with Steve."),
                run("Steve /friend accept Alex"));
        // Only the list entry is checked; the header line varies with the online count.
        assertTrue(run("Alex /friend list").contains("-> Alex:  - Steve (Online)"));
        // Accepting removes the pending request.
        assertEquals(said("-> Steve: You have no pending friend requests."), run("Steve /friend requests"));
    }

    @Test
    void friendDenyDropsTheRequest() {
        run("Alex /friend add Steve");
        assertEquals(said("-> Steve: You denied Alex's friend request.", "-> Alex: Steve denied your friend request."),
                run("Steve /friend deny Alex"));
        assertEquals(said("-> Steve: You have no pending friend requests."), run("Steve /friend requests"));
        // After a denial, the same request can be sent again.
        assertEquals(said("-> Alex: Friend request sent to Steve.",
                "-> Steve: Alex sent you a friend request. Type /friend accept Alex to accept."),
                run("Alex /friend add Steve"));
    }

    @Test
    void friendRemoveEndsTheFriendshipBothWays() {
        makeFriends();
        assertEquals(said("-> Alex: You are no longer friends with Steve.", "-> Steve: You are no longer friends with Alex."),
                run("Alex /friend remove Steve"));
        // Removal clears Steve's side too.
        assertEquals(said("-> Steve: You have no friends added yet. Use /friend add <player> to add some!"),
                run("Steve /friend list"));
    }

    @Test
    void friendRequestsListsTheSenders() {
        run("join Bob", "Alex /friend add Steve", "Bob /friend add Steve");
        // Senders are listed in the order their requests arrived.
        assertEquals(said("-> Steve: Pending friend requests:", "-> Steve:  - Alex Type: /friend accept Alex",
                "-> Steve:  - Bob Type: /friend accept Bob"), run("Steve /friend requests"));
    }

    @Test
    void friendListCountsOnlineFriends() {
        makeFriends();
        // Steve went offline and Bob is online, giving 1 of 2; Steve is listed first because he
        // became a friend first.
        run("join Bob", "Bob /friend add Alex", "Alex /friend accept Bob", "quit Steve");
        assertEquals(said("-> Alex: Friends (1/2 online):", "-> Alex:  - Steve (Offline)", "-> Alex:  - Bob (Online)"),
                run("Alex /friend list"));
    }

    @Test
    void friendWithoutArgumentsShowsHelpWithTheTypedLabel() {
        // The help text uses the label as typed, and an unknown subcommand prints the same help.
        String help = run("Alex /f");
        assertTrue(help.startsWith(said("-> Alex: === Evteno Plugin | Sociality ===", "-> Alex: /f list - List your friends")));
        assertEquals(help, run("Alex /f unknown"));
    }

    @Test
    void tpaSendsARequest() {
        // The 120 seconds is the tpa-timeout value in config.yml.
        assertEquals(said("-> Steve: Teleport request sent to Alex.",
                "-> Alex: Steve wants to teleport to you. Type /tpaccept or /tpdeny. It expires in 120 seconds."),
                run("Steve /tpa Alex"));
    }

    @Test
    void tpacceptTeleportsTheRequesterToTheReceiver() {
        run("Steve /tpa Alex");
        // The requester moves to the receiver, and the teleport line is printed before either
        // message.
        assertEquals(said("Steve now stands at " + Bukkit.getPlayer("Alex").getLocation(),
                "-> Steve: Alex accepted your teleport request.", "-> Alex: You accepted Steve's teleport request."),
                run("Alex /tpaccept"));
        assertEquals(Bukkit.getPlayer("Alex").getLocation(), Bukkit.getPlayer("Steve").getLocation());
        // Accepting removes the request, so a second accept finds none.
        assertEquals(said("-> Alex: You have no pending teleport request."), run("Alex /tpaccept"));
    }

    @Test
    void tpdenyDropsTheRequest() {
        run("Steve /tpa Alex");
        assertEquals(said("-> Steve: Alex denied your teleport request.", "-> Alex: You denied Steve's teleport request."),
                run("Alex /tpdeny"));
        // Denying removes the request as well.
        assertEquals(said("-> Alex: You have no pending teleport request."), run("Alex /tpaccept"));
    }

    @Test
    void tpaCanBeDisabledInConfig() throws Exception {
        restart("enable-tpa: true", "enable-tpa: false");
        assertEquals(said("-> Steve: Teleport requests are disabled on this server."), run("Steve /tpa Alex"));
    }

    @Test
    void socialitySettingsAreKeptShownAndObeyed() {
        // Setting names have aliases ("msgs", "teleport") and values ignore case; the reply shows
        // the chat form, "Nobody".
        assertEquals(said("-> Alex: Who can send you messages is now: Nobody"), run("Alex /sociality msgs NOBODY"));
        assertEquals(said("-> Alex: Who can send you teleport requests is now: Nobody"), run("Alex /sociality teleport nobody"));
        assertTrue(run("Alex /sociality").endsWith(said("-> Alex:  - Messages: Nobody", "-> Alex:  - Teleports: Nobody")));
        // NOBODY refuses even friends.
        makeFriends();
        assertEquals(said("-> Steve: That player does not accept private messages."), run("Steve /message Alex hi"));
        assertEquals(said("-> Steve: That player does not accept teleport requests."), run("Steve /tpa Alex"));
    }

    @Test
    void tabCompletion() {
        run("join Sam", "Alex /friend add Steve", "Steve /friend accept Alex");
        // Candidates follow join order, Steve before Sam.
        assertEquals(said("[Steve, Sam]"), run("tab Alex /message S"));
        assertEquals(said("[add, accept]"), run("tab Alex /friend a"));
        // The trailing space makes an empty last argument, so every candidate is offered except
        // Alex himself and Steve, who is already a friend.
        assertEquals(said("[Sam]"), run("tab Alex /friend add "));
        // Only friends are offered for removal.
        assertEquals(said("[Steve]"), run("tab Alex /friend remove "));
        assertEquals(said("[Alex, Steve]"), run("tab Sam /tpa "));
        // Only "msgs" and "tpa" are offered, although "teleport" is accepted as well.
        assertEquals(said("[msgs, tpa]"), run("tab Alex /sociality "));
        // Values are offered in upper case and matched ignoring case.
        assertEquals(said("[FRIENDS]"), run("tab Alex /sociality msgs fr"));
    }

    @Test
    void friendsRequestsAndSettingsAreKeptAcrossARestart() throws Exception {
        makeFriends();
        run("join Bob", "Bob /friend add Alex", "Alex /sociality msgs FRIENDS", "Alex /sociality tpa NOBODY");
        server.stop();
        // Bob does not rejoin, so the friend list counts only Steve. Bob's request and name still
        // come back from data.yml.
        start();
        assertEquals(said("-> Alex: Friends (1/1 online):", "-> Alex:  - Steve (Online)"), run("Alex /friend list"));
        assertEquals(said("-> Alex: Pending friend requests:", "-> Alex:  - Bob Type: /friend accept Bob"),
                run("Alex /friend requests"));
        // Bob is offline, yet "bob" resolves through the stored name; the reply repeats the text
        // as typed.
        assertEquals(said("-> Alex: You are now friends with bob."), run("Alex /friend accept bob"));
        assertTrue(run("Alex /sociality").endsWith(said("-> Alex:  - Messages: Friends", "-> Alex:  - Teleports: Nobody")));
    }

    @Test
    void friendsOnlyPrivacyLetsOnlyFriendsThrough() {
        run("Alex /sociality msgs FRIENDS", "Alex /sociality tpa FRIENDS");
        // Before friendship, FRIENDS refuses both messages and teleport requests.
        assertEquals(said("-> Steve: That player only accepts private messages from friends."), run("Steve /message Alex hi"));
        assertEquals(said("-> Steve: That player only accepts teleport requests from friends."), run("Steve /tpa Alex"));
        makeFriends();
        assertEquals(said("-> Steve: [Me -> Alex] hi", "-> Alex: [Steve -> Me] hi"), run("Steve /message Alex hi"));
        assertTrue(run("Steve /tpa Alex").startsWith(said("-> Steve: Teleport request sent to Alex.")));
    }

    @Test
    void missingArgumentsShowUsage() {
        // Each usage line names the label as typed, such as msg or r.
        assertEquals(said("-> Alex: Usage: /msg <player> <message>"), run("Alex /msg Steve"));
        assertEquals(said("-> Alex: Usage: /r <message>"), run("Alex /r"));
        assertEquals(said("-> Alex: Usage: /friend add <player>"), run("Alex /friend add"));
        assertEquals(said("-> Alex: Usage: /friend accept <player>"), run("Alex /friend accept"));
        assertEquals(said("-> Alex: Usage: /tpa <player>"), run("Alex /tpa"));
    }

    @Test
    void unknownPlayersAreNotFound() {
        assertEquals(said("-> Alex: Player Nobody was not found."), run("Alex /message Nobody hi"));
        assertEquals(said("-> Alex: Player Nobody was not found."), run("Alex /friend add Nobody"));
        assertEquals(said("-> Alex: Player Nobody was not found."), run("Alex /tpa Nobody"));
    }

    @Test
    void playersCannotTargetThemselves() {
        // Self-targeting is caught whatever case is typed.
        assertEquals(said("-> Alex: You cannot message yourself."), run("Alex /message alex hi"));
        assertEquals(said("-> Alex: You cannot add yourself as a friend."), run("Alex /friend add ALEX"));
        assertEquals(said("-> Alex: You cannot send a teleport request to yourself."), run("Alex /tpa Alex"));
    }

    @Test
    void friendRulesRefuseRepeatsAndMissingRequests() {
        assertEquals(said("-> Alex: You do not have a pending request from Steve."), run("Alex /friend accept Steve"));
        assertEquals(said("-> Alex: You do not have a pending request from Steve."), run("Alex /friend deny Steve"));
        assertEquals(said("-> Alex: You are not friends with Steve."), run("Alex /friend remove Steve"));
        run("Alex /friend add Steve");
        // A second request to the same player is refused.
        assertEquals(said("-> Alex: You already sent a friend request to Steve."), run("Alex /friend add Steve"));
    }

    @Test
    void replyNeedsAPartnerWhoIsOnline() {
        assertEquals(said("-> Alex: You have no one to reply to."), run("Alex /r hi"));
        run("Alex /message Steve hi", "Steve /r hey", "quit Steve");
        // A stored reply partner who has left is reported as not found.
        assertEquals(said("-> Alex: Player Steve was not found."), run("Alex /r hi"));
    }

    @Test
    void tpacceptRefusesGoneRequestersAndExpiredRequests() throws Exception {
        run("Steve /tpa Alex", "quit Steve");
        // A requester who has left gets the not-found message instead of a teleport.
        assertEquals(said("-> Alex: Player Requesting player was not found."), run("Alex /tpaccept"));
        restart("tpa-timeout: 120", "tpa-timeout: 0");
        run("Steve /tpa Alex");
        // Lets time pass after a request made under a zero-second timeout, so the request has
        // expired by the time it is accepted.
        Thread.sleep(20);
        assertEquals(said("-> Alex: You have no pending teleport request."), run("Alex /tpaccept"));
    }

    @Test
    void socialityRejectsInvalidValuesAndUnknownSettings() {
        // The value is refused and the setting stays unchanged, as the final check confirms.
        assertEquals(said("-> Alex: The value must be ANYONE, FRIENDS or NOBODY."), run("Alex /sociality msgs everyone"));
        // An unknown setting name shows the settings help.
        assertTrue(run("Alex /sociality colour NOBODY").startsWith(said("-> Alex: === Evteno Plugin | Sociality Settings ===")));
        assertTrue(run("Alex /sociality").endsWith(said("-> Alex:  - Messages: Anyone", "-> Alex:  - Teleports: Anyone")));
    }
}
