/*
 * Runs diplomacy between towns: wars fought in scheduled sessions, peace offers, alliances, paid
 * non-aggression pacts, money transfers and the daily tribute a war loser pays. Lasting state
 * lives on each Town as per-enemy relation entries such as WAR, WAR_STATUS, WAR_NEXT_EVENT and
 * WAR_POINTS. Most of these are written on both towns, but declaration stores WAR_TOTAL_SESSIONS
 * and the first WAR_SESSION only on the declaring town. Short-lived offers and scheduler handles
 * stay in this object's maps. A war cycles WAITING, SESSION_ACTIVE, WAITING until it becomes
 * COMPLETED: scheduleNextWarEvent turns WAR_NEXT_EVENT into a delayed task, fireWarEvent switches
 * between startWarSession and endWarSession, and endWar records the result.
 */
package com.fenvaren.managers;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.Town;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DiplomacyManager {

    private final FenvaRen plugin;
    /**
     * The name-based methods resolve towns through this manager and mostly return early, or return
     * false, when a name does not resolve. Both managers are captured once here, so this object
     * keeps using these instances even if the plugin later replaces them.
     */
    private final TownManager tm;
    private final MessageManager mm;
    /**
     * Maps "TYPE:from:to" to an absolute expiry in epoch milliseconds. Expired entries are not
     * removed by a timer; they are dropped only when hasPendingRequest or getPendingRequestsFor
     * reads them after their expiry.
     */
    private final Map<String, Long> pendingRequests = new HashMap<>();
    /**
     * Maps "requester:target" to the number of pact days offered. The fee is stored on the target
     * Town, but the duration is kept only here, and readers fall back to 1 day when there is no
     * entry.
     */
    private final Map<String, Integer> pactDurations = new HashMap<>();
    /**
     * Keyed by getWarKey, so both name orders share one slot and at most one pending session task
     * is tracked per pair of towns.
     */
    private final Map<String, BukkitTask> warSessionTasks = new HashMap<>();
    /**
     * A repeating one-second timer that redraws warBossBar. Both fields are null until
     * startBossBarTask runs and again after stopBossBarTask.
     */
    private BukkitTask bossBarTask;
    private BossBar warBossBar;

    public DiplomacyManager(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
    }

    private ZoneId getZoneId() {
        // The config is read again on every call, so a changed war.timezone applies to the next
        // schedule calculation without rebuilding this manager.
        String tz = plugin.getConfig().getString("war.timezone", "");
        if (tz.isEmpty()) return ZoneId.systemDefault();
        try {
            return ZoneId.of(tz);
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid timezone '" + tz + "', using system default.");
            return ZoneId.systemDefault();
        }
    }

    // ─── War Declaration ──────────────────────────────────────────────

    public void sendWarDeclaration(String senderTown, String targetTown) {
        // A war starts only when both towns exist and canDeclareWar allows it. Both towns get WAR
        // marked ACTIVE, status WAITING and the same WAR_NEXT_EVENT. The session total
        // (war.sessions-per-war, default 3) and session counter 1 go only on the declaring town,
        // and that is the side tickSessions and the bulk force methods act from.
        Town sender = tm.getTown(senderTown);
        Town target = tm.getTown(targetTown);
        if (sender == null || target == null) return;

        if (!canDeclareWar(senderTown, targetTown)) return;
        if (isAtWar(senderTown, targetTown)) return;

        sender.addDiplomaticRelation("WAR", targetTown, "ACTIVE");
        target.addDiplomaticRelation("WAR", senderTown, "ACTIVE");

        int totalSessions = plugin.getConfig().getInt("war.sessions-per-war", 3);
        sender.setWarInt("WAR_TOTAL_SESSIONS", targetTown, totalSessions);
        sender.setWarInt("WAR_SESSION", targetTown, 1);
        sender.setWarStatus(targetTown, "WAITING");
        target.setWarStatus(senderTown, "WAITING");
        // Both towns get the same timestamp, so their views of when the first session opens stay
        // in step.
        long nextSessionTime = findNextScheduledSessionStart();
        sender.setWarLong("WAR_NEXT_EVENT", targetTown, nextSessionTime);
        target.setWarLong("WAR_NEXT_EVENT", senderTown, nextSessionTime);

        // The declarer is passed first. That order carries through fireWarEvent into endWar, where
        // a tie in points goes to the first town.
        scheduleNextWarEvent(senderTown, targetTown);

        broadcast("gui-buttons.diplomacy-war-broadcast", Map.of("declarer", senderTown, "town", targetTown));
        notifyMayorOrQueue(sender, "gui-buttons.diplomacy-war-declared", Map.of("town", targetTown));
    }

    // ─── Peace ────────────────────────────────────────────────────────

    public void sendPeaceRequest(String senderTown, String targetTown) {
        // A peace offer is allowed only during a war that is not yet conquered either way. It
        // lives for two minutes (120000 ms) in pendingRequests only, so no relation is written on
        // either town until acceptPeace runs.
        Town sender = tm.getTown(senderTown);
        Town target = tm.getTown(targetTown);
        if (sender == null || target == null) return;

        if (!isAtWar(senderTown, targetTown)) return;
        if (isConquered(senderTown, targetTown) || isConquered(targetTown, senderTown)) return;

        addPendingRequest("PEACE", senderTown, targetTown, 120000);
        notifyMayorOrQueue(target, "gui-buttons.diplomacy-peace-received", Map.of("town", senderTown));
        notifyMayorOrQueue(sender, "gui-buttons.diplomacy-peace-sent", Map.of("town", targetTown));
    }

    public void acceptPeace(String townName, String otherTown) {
        Town town = tm.getTown(townName);
        Town other = tm.getTown(otherTown);
        if (town == null || other == null) return;

        // Both directions are cleared, so two crossed peace offers do not linger after the war is
        // gone.
        removePendingRequest("PEACE", otherTown, townName);
        removePendingRequest("PEACE", townName, otherTown);

        // Cancel war session task
        String key = getWarKey(townName, otherTown);
        // The queued task is cancelled before the data is wiped. Otherwise it would later find the
        // status gone, and because only COMPLETED stops fireWarEvent, it would go on to
        // startWarSession for a war that no longer exists.
        if (warSessionTasks.containsKey(key)) {
            warSessionTasks.get(key).cancel();
            warSessionTasks.remove(key);
        }

        // Remove all war-related data on both sides
        cleanWarData(townName, otherTown);
        cleanWarData(otherTown, townName);

        broadcast("gui-buttons.diplomacy-peace-broadcast",
                Map.of("town1", townName, "town2", otherTown));
    }

    // ─── Alliance ─────────────────────────────────────────────────────

    public void sendAllianceInvite(String senderTown, String targetTown) {
        // Alliances need an offer from one side and an acceptance from the other. A town already
        // allied both ways is ignored.
        Town sender = tm.getTown(senderTown);
        Town target = tm.getTown(targetTown);
        if (sender == null || target == null) return;

        if (isAllied(senderTown, targetTown)) return;

        // If the target invited the sender within the last two minutes, this invite acts as the
        // acceptance. acceptAlliance(sender, target) treats the target as the inviter, clearing
        // the target's pending entry and the ALLIANCE_INVITE entry stored on the sender.
        if (hasPendingRequest("ALLIANCE", targetTown, senderTown)) {
            acceptAlliance(senderTown, targetTown);
            return;
        }

        // The invite is written on the invited town and keyed by the inviter, next to a two-minute
        // pending entry. The Town relation carries no expiry of its own.
        target.addDiplomaticRelation("ALLIANCE_INVITE", senderTown, "ACTIVE");
        addPendingRequest("ALLIANCE", senderTown, targetTown, 120000);
        notifyMayorOrQueue(sender, "gui-buttons.diplomacy-alliance-sent", Map.of("town", targetTown));
        notifyMayorOrQueue(target, "gui-buttons.diplomacy-alliance-received", Map.of("inviter", senderTown));
    }

    public void acceptAlliance(String townName, String inviterTown) {
        Town town = tm.getTown(townName);
        Town inviter = tm.getTown(inviterTown);
        if (town == null || inviter == null) return;

        // acceptAlliance does not check for a pending entry or invite; it clears whatever exists
        // and then writes the alliance on both towns. Both writes are needed, because isAllied
        // requires each side to list the other.
        removePendingRequest("ALLIANCE", inviterTown, townName);

        town.removeDiplomaticRelation("ALLIANCE_INVITE", inviterTown);

        town.addDiplomaticRelation("ALLIANCE", inviterTown, "ACTIVE");
        inviter.addDiplomaticRelation("ALLIANCE", townName, "ACTIVE");

        broadcast("gui-buttons.diplomacy-alliance-broadcast", Map.of("town1", townName, "town2", inviterTown));
        notifyMayorOrQueue(town, "gui-buttons.diplomacy-alliance-accepted", Map.of("town", inviterTown));
        notifyMayorOrQueue(inviter, "gui-buttons.diplomacy-alliance-accepted", Map.of("town", townName));
    }

    public void rejectAlliance(String townName, String inviterTown) {
        // Only the invited town must exist, so an invite from a town that has since vanished can
        // still be cleared.
        Town town = tm.getTown(townName);
        if (town == null) return;

        removePendingRequest("ALLIANCE", inviterTown, townName);
        town.removeDiplomaticRelation("ALLIANCE_INVITE", inviterTown);
    }

    public void breakAlliance(String townName, String allyTown) {
        Town town = tm.getTown(townName);
        Town ally = tm.getTown(allyTown);
        if (town == null || ally == null) return;

        // The alliance is removed on both sides, and the per-ally permissions each town granted
        // the other are cleared with it.
        town.removeDiplomaticRelation("ALLIANCE", allyTown);
        ally.removeDiplomaticRelation("ALLIANCE", townName);

        town.clearAllyPermissions(allyTown);
        ally.clearAllyPermissions(townName);

        broadcast("gui-buttons.diplomacy-alliance-broken-broadcast", Map.of("town1", townName, "town2", allyTown));
    }

    // ─── Non-Aggression Pact ──────────────────────────────────────────

    public void sendNonAggressionPact(String senderTown, String targetTown, int durationDays, double amount) {
        // An offer is refused when a pact already exists either way, when the sender's bank holds
        // less than the fee, or when either town has conquered the other.
        Town sender = tm.getTown(senderTown);
        Town target = tm.getTown(targetTown);
        if (sender == null || target == null) return;

        if (hasNonAggressionPact(senderTown, targetTown)) return;

        if (sender.getBank() < amount) return;

        if (isConquered(senderTown, targetTown) || isConquered(targetTown, senderTown)) return;

        // The fee is taken from the sender when the offer is made and held until the target
        // accepts (paid to the target) or rejects (refunded). A fee still held for an earlier offer
        // to the same town is refunded, as this offer replaces it.
        String earlierAmount = target.getDiplomacyValue("NON_AGGRESSION_REQUEST", senderTown);
        if (earlierAmount != null) sender.deposit(Double.parseDouble(earlierAmount));
        sender.withdraw(amount);

        // The fee is kept as text on the target's NON_AGGRESSION_REQUEST entry. The accept and
        // reject paths parse it back, which is the only record of the money held in escrow.
        target.addDiplomaticRelation("NON_AGGRESSION_REQUEST", senderTown, String.valueOf(amount));

        // Re-offering to the same town overwrites both the pending expiry and the stored duration,
        // so the latest offer's terms are the ones accepted.
        addPendingRequest("NON_AGGRESSION", senderTown, targetTown, 120000);
        pactDurations.put(senderTown + ":" + targetTown, durationDays);

        notifyMayorOrQueue(sender, "gui-buttons.diplomacy-pact-sent",
                Map.of("town", targetTown, "cost", fmt(amount)));
        notifyMayorOrQueue(target, "gui-buttons.diplomacy-pact-received",
                Map.of("requester", senderTown, "days", String.valueOf(durationDays), "cost", fmt(amount)));
    }

    public void acceptNonAggressionPact(String townName, String requesterTown) {
        Town town = tm.getTown(townName);
        Town requester = tm.getTown(requesterTown);
        if (town == null || requester == null) return;

        // The key uses requester first, matching the key written by sendNonAggressionPact.
        String durationKey = requesterTown + ":" + townName;
        // If no duration is stored, the pact runs for 1 day, the same default that
        // getPactRequestDays reports.
        int days = pactDurations.getOrDefault(durationKey, 1);
        pactDurations.remove(durationKey);

        removePendingRequest("NON_AGGRESSION", requesterTown, townName);

        String amountStr = town.getDiplomacyValue("NON_AGGRESSION_REQUEST", requesterTown);
        town.removeDiplomaticRelation("NON_AGGRESSION_REQUEST", requesterTown);

        // The L suffix makes the multiplication long. For 30 days, 30 × 86400000 = 2,592,000,000,
        // which would overflow an int but fits a long.
        long expiry = System.currentTimeMillis() + days * 86400000L;
        String expiryStr = String.valueOf(expiry);
        // Both towns store the same expiry string, and cleanupExpiredPacts later removes each side
        // separately once that time has passed.
        town.addDiplomaticRelation("NON_AGGRESSION", requesterTown, expiryStr);
        requester.addDiplomaticRelation("NON_AGGRESSION", townName, expiryStr);

        // The fee held since the offer is paid to the accepting town. A missing or unparsable
        // amount means nothing is paid, and the pact is still created.
        if (amountStr != null) {
            try {
                town.deposit(Double.parseDouble(amountStr));
            } catch (NumberFormatException ignored) {}
        }

        broadcast("gui-buttons.diplomacy-pact-accepted",
                Map.of("town", townName + " &7ve &a" + requesterTown, "days", String.valueOf(days)));
    }

    public void rejectNonAggressionPact(String townName, String requesterTown) {
        // Rejection needs only the receiving town, so the offer can be cleared even if the
        // requester no longer resolves.
        Town town = tm.getTown(townName);
        if (town == null) return;

        pactDurations.remove(requesterTown + ":" + townName);

        removePendingRequest("NON_AGGRESSION", requesterTown, townName);

        String amountStr = town.getDiplomacyValue("NON_AGGRESSION_REQUEST", requesterTown);
        town.removeDiplomaticRelation("NON_AGGRESSION_REQUEST", requesterTown);

        // The held fee goes back to the requester's bank, and the requester's mayor is told about
        // the refund. The refund is skipped when the requester no longer resolves.
        if (amountStr != null) {
            try {
                double amount = Double.parseDouble(amountStr);
                Town requester = tm.getTown(requesterTown);
                if (requester != null) {
                    requester.deposit(amount);
                    notifyMayorOrQueue(requester, "gui-buttons.diplomacy-pact-refund",
                            Map.of("town", townName, "amount", fmt(amount)));
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    // ─── Send Money ───────────────────────────────────────────────────

    public void sendMoney(String senderTown, String targetTown, double amount, Economy economy) {
        // The money moves directly between the two town banks, and the only check made is that the
        // sender's balance covers the amount.
        Town sender = tm.getTown(senderTown);
        Town target = tm.getTown(targetTown);
        if (sender == null || target == null) return;

        if (sender.getBank() < amount) return;

        sender.withdraw(amount);
        target.deposit(amount);

        notifyMayorOrQueue(sender, "gui-buttons.diplomacy-money-sent",
                Map.of("town", targetTown, "amount", fmt(amount)));

        notifyMayorOrQueue(target, "gui-buttons.diplomacy-money-received",
                Map.of("sender", senderTown, "amount", fmt(amount)));
    }

    // ─── Validation ───────────────────────────────────────────────────

    public boolean canDeclareWar(String senderTown, String targetTown) {
        // War is refused while a war is already running, while any pact exists either way, while
        // the towns are allied both ways, or after either town has conquered the other.
        Town sender = tm.getTown(senderTown);
        Town target = tm.getTown(targetTown);
        if (sender == null || target == null) return false;
        if (isAtWar(senderTown, targetTown)) return false;
        if (sender.hasNonAggressionPactWith(targetTown)) return false;
        if (target.hasNonAggressionPactWith(senderTown)) return false;
        if (isAllied(senderTown, targetTown)) return false;
        if (isConquered(senderTown, targetTown) || isConquered(targetTown, senderTown)) return false;
        return true;
    }

    public boolean isAtWar(String town1, String town2) {
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return false;
        // Either side's WAR entry is enough to count as at war, so a one-sided record still blocks
        // new declarations.
        return t1.isAtWarWith(town2) || t2.isAtWarWith(town1);
    }

    public boolean isAllied(String town1, String town2) {
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return false;
        // Both sides must list the alliance. A half-written alliance does not count here, and it
        // does not block a war declaration either.
        return t1.isAlliedWith(town2) && t2.isAlliedWith(town1);
    }

    public boolean hasNonAggressionPact(String town1, String town2) {
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return false;
        // Either side's pact is enough, matching the two separate checks in canDeclareWar.
        if (t1.hasNonAggressionPactWith(town2)) return true;
        return t2.hasNonAggressionPactWith(town1);
    }

    public void cleanupExpiredPacts() {
        // Removes pacts whose stored expiry time has passed, one town at a time. Each town drops
        // only its own side, and the other side is removed when the loop reaches that town.
        for (Town town : tm.getAllTowns()) {
            // The loop works on a copy, so removeDiplomaticRelation can change the town's own map
            // without disturbing this iteration.
            Map<String, String> copy = new HashMap<>(town.getAllDiplomaticRelations());
            for (Map.Entry<String, String> entry : copy.entrySet()) {
                String key = entry.getKey();
                // Relation keys have the form "TYPE:otherTown". The prefix check picks out
                // NON_AGGRESSION keys and the substring gives the partner's name. Keys such as
                // NON_AGGRESSION_REQUEST do not match, because their prefix is followed by more
                // letters before the colon.
                if (!key.startsWith("NON_AGGRESSION:")) continue;
                String otherTown = key.substring("NON_AGGRESSION:".length());
                String val = entry.getValue();
                try {
                    long expiry = Long.parseLong(val);
                    if (System.currentTimeMillis() > expiry) {
                        town.removeDiplomaticRelation("NON_AGGRESSION", otherTown);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    // ─── Cache ────────────────────────────────────────────────────────

    public boolean hasPendingRequest(String type, String fromTown, String toTown) {
        // An expired entry is removed as soon as it is read, so a later call sees it as absent
        // without waiting for any sweep.
        String key = type + ":" + fromTown + ":" + toTown;
        if (!pendingRequests.containsKey(key)) return false;
        long expiry = pendingRequests.get(key);
        if (System.currentTimeMillis() > expiry) {
            pendingRequests.remove(key);
            return false;
        }
        return true;
    }

    public void addPendingRequest(String type, String fromTown, String toTown, long expiryDurationMs) {
        // Adding the same key again restarts the window. For example, re-sending an alliance
        // invite gives a fresh two minutes.
        String key = type + ":" + fromTown + ":" + toTown;
        pendingRequests.put(key, System.currentTimeMillis() + expiryDurationMs);
    }

    public void removePendingRequest(String type, String fromTown, String toTown) {
        String key = type + ":" + fromTown + ":" + toTown;
        pendingRequests.remove(key);
    }

    /**
     * Returns the sender names of live requests of one type addressed to townName. The type must
     * match exactly, while the recipient is compared ignoring case. Expired entries found along
     * the way are removed through the iterator.
     */
    public List<String> getPendingRequestsFor(String type, String townName) {
        List<String> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = pendingRequests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            String key = entry.getKey();
            long expiry = entry.getValue();
            if (now > expiry) {
                it.remove();
                continue;
            }
            // The limit of 3 keeps any colons after the second one inside the recipient part, so
            // the three parts are type, sender and the rest.
            String[] parts = key.split(":", 3);
            if (parts.length == 3 && parts[0].equals(type) && parts[2].equalsIgnoreCase(townName)) {
                result.add(parts[1]);
            }
        }
        return result;
    }

    // ─── Session Scheduler ────────────────────────────────────────────

    private long findNextScheduledSessionStart() {
        // Gives the epoch time of the next configured session start that is still ahead, in the
        // configured zone.
        List<DayOfWeek> days = getScheduledDays();
        int startHour = plugin.getConfig().getInt("war.schedule.start-hour", 21);
        int startMinute = plugin.getConfig().getInt("war.schedule.start-minute", 0);
        LocalTime startTime = LocalTime.of(startHour, startMinute);

        LocalDateTime now = LocalDateTime.now(getZoneId());
        // Eight days cover today plus the same weekday next week. For example, with days Monday to
        // Wednesday at 21:00, a call on Wednesday at 22:00 skips today because its start is past
        // and lands on next Monday at 21:00.
        for (int i = 0; i < 8; i++) {
            LocalDateTime candidate = now.plusDays(i);
            if (!days.contains(candidate.getDayOfWeek())) continue;
            LocalDateTime sessionStart = candidate.with(startTime);
            if (sessionStart.isBefore(now)) continue;
            return toEpochMillis(sessionStart);
        }
        // This is reached only when the day list is empty, which happens when every configured
        // name was invalid. In that case the next day's start time is used.
        return toEpochMillis(now.plusDays(1).with(startTime));
    }

    private long findNextScheduledSessionEnd() {
        // Gives the epoch time at which the session being started should close, using the
        // configured start and end clock times.
        int startHour = plugin.getConfig().getInt("war.schedule.start-hour", 21);
        int startMinute = plugin.getConfig().getInt("war.schedule.start-minute", 0);
        int endHour = plugin.getConfig().getInt("war.schedule.end-hour", 22);
        int endMinute = plugin.getConfig().getInt("war.schedule.end-minute", 0);
        LocalTime startTime = LocalTime.of(startHour, startMinute);
        LocalTime endTime = LocalTime.of(endHour, endMinute);
        LocalDateTime now = LocalDateTime.now(getZoneId());

        // Here the window falls within one day. For example, with start 21:00 and end 22:00, a
        // call at 21:30 returns 22:00 today. A call at 23:00 takes the next start day and returns
        // 22:00 on that day.
        if (!endTime.isBefore(startTime)) {
            LocalDateTime todayEnd = now.with(endTime);
            if (now.isBefore(todayEnd)) {
                return toEpochMillis(todayEnd);
            }
            // ended today, find next session start, then end that day
            long nextStart = findNextScheduledSessionStart();
            LocalDateTime nextStartDt = fromEpochMillis(nextStart);
            return toEpochMillis(nextStartDt.with(endTime));
        } else {
            // crosses midnight: end is on the day AFTER the start day
            // find the next session start that is currently active or upcoming
            List<DayOfWeek> days = getScheduledDays();
            LocalTime nowTime = now.toLocalTime();
            if (days.contains(now.getDayOfWeek()) && (nowTime.isAfter(startTime) || nowTime.equals(startTime))) {
                // currently in today's session, end is tomorrow
                return toEpochMillis(now.plusDays(1).with(endTime));
            }
            // next session start day, find its session end
            long nextStart = findNextScheduledSessionStart();
            LocalDateTime nextStartDt = fromEpochMillis(nextStart);
            return toEpochMillis(nextStartDt.plusDays(1).with(endTime));
        }
    }

    private List<DayOfWeek> getScheduledDays() {
        // When war.schedule.days is absent or empty, Monday to Wednesday are used. Names are
        // upper-cased to match DayOfWeek constants, so "friday" becomes FRIDAY, and names that do
        // not match are skipped.
        List<String> dayNames = plugin.getConfig().getStringList("war.schedule.days");
        if (dayNames.isEmpty()) return List.of(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY);
        List<DayOfWeek> result = new ArrayList<>();
        for (String name : dayNames) {
            try {
                result.add(DayOfWeek.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    private long toEpochMillis(LocalDateTime dt) {
        // The conversion uses the same configured zone as LocalDateTime.now in the finders, so a
        // wall-clock start such as 21:00 maps to the matching instant.
        return dt.atZone(getZoneId()).toInstant().toEpochMilli();
    }

    private LocalDateTime fromEpochMillis(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), getZoneId());
    }

    // ─── War Session System ───────────────────────────────────────────

    private void scheduleNextWarEvent(String town1, String town2) {
        // Turns the stored WAR_NEXT_EVENT into either an immediate fireWarEvent or a delayed task,
        // and replaces any task already tracked for the pair.
        String key = getWarKey(town1, town2);
        Town t1 = tm.getTown(town1);
        if (t1 == null) return;

        // Cancel any existing task before re-scheduling
        if (warSessionTasks.containsKey(key)) {
            warSessionTasks.get(key).cancel();
        }

        String status = t1.getWarStatus(town2);
        // Status and next event are read from town1's side only. Both sides are written together
        // elsewhere, so town1's record drives the pair.
        long nextEvent = t1.getWarLong("WAR_NEXT_EVENT", town2);

        if ("COMPLETED".equals(status)) {
            plugin.getLogger().info("[War] scheduleNextWarEvent: skipping " + town1 + " vs " + town2 + " (COMPLETED)");
            return;
        }

        // One server tick is 50 ms, so the millisecond gap is divided by 50. For example, an event
        // 10 minutes away gives 600000 / 50 = 12000 ticks. An event already past gives a negative
        // number, which is clamped to 1.
        long delay = Math.max(1, (nextEvent - System.currentTimeMillis()) / 50);
        plugin.getLogger().info("[War] scheduleNextWarEvent: " + town1 + " vs " + town2
            + " nextEvent=" + nextEvent + " now=" + System.currentTimeMillis()
            + " delay=" + delay + " status=" + status);
        // If delay is too small (<=1), run immediately
        if (delay <= 1) {
            plugin.getLogger().info("[War] scheduleNextWarEvent: delay <= 1, firing immediately");
            // Running synchronously here means a past-due event, such as one found after a restart
            // or one forced by an admin, is handled before this method returns.
            fireWarEvent(town1, town2);
            return;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> fireWarEvent(town1, town2), delay);
        plugin.getLogger().info("[War] scheduleNextWarEvent: task scheduled with delay=" + delay + " ticks");
        // put replaces the cancelled task that may still sit in the slot, so the map holds only
        // the live one.
        warSessionTasks.put(key, task);
    }

    private void fireWarEvent(String town1, String town2) {
        String key = getWarKey(town1, town2);
        // The finished task's entry is removed first, because the start and end paths call
        // scheduleNextWarEvent, which stores the next task under this same key.
        warSessionTasks.remove(key);

        Town t1 = tm.getTown(town1);
        if (t1 == null) {
            plugin.getLogger().warning("[War] fireWarEvent: " + town1 + " not found!");
            return;
        }

        String currentStatus = t1.getWarStatus(town2);
        plugin.getLogger().info("[War] fireWarEvent: " + town1 + " vs " + town2 + " status=" + currentStatus);

        if ("COMPLETED".equals(currentStatus)) return;

        // An active session is closed. Any other status that is not COMPLETED, including WAITING
        // or none at all, opens a new session.
        if ("SESSION_ACTIVE".equals(currentStatus)) {
            endWarSession(town1, town2);
        } else {
            startWarSession(town1, town2);
        }
    }

    /**
     * Periodic tick: reschedules any unfinished war whose next event is due
     * but which has no live scheduled task.
     */
    public void tickSessions() {
        // Only wars whose side holds a positive session total are considered, which is the
        // declaring side, so each pair is rescheduled at most once per pass.
        for (Town town : tm.getAllTowns()) {
            for (String enemy : town.getWars()) {
                String status = town.getWarStatus(enemy);
                if (status == null || "COMPLETED".equals(status)) continue;
                long nextEvent = town.getWarLong("WAR_NEXT_EVENT", enemy);
                if (town.getWarInt("WAR_TOTAL_SESSIONS", enemy) <= 0) continue;
                if (nextEvent <= System.currentTimeMillis()) {
                    String key = getWarKey(town.getName(), enemy);
                    // A task slot counts as missing when it is absent or holds a cancelled task.
                    // Due wars that already have a live task are left alone.
                    if (!warSessionTasks.containsKey(key) || warSessionTasks.get(key).isCancelled()) {
                        scheduleNextWarEvent(town.getName(), enemy);
                    }
                }
            }
        }
    }

    private void startWarSession(String town1, String town2) {
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) {
            plugin.getLogger().warning("[War] startWarSession: town not found! t1=" + town1 + " t2=" + town2);
            return;
        }

        // These counters come from town1's side and feed only the broadcast. Status, start time
        // and end time are then written on both sides.
        int session = t1.getWarInt("WAR_SESSION", town2);
        int total = t1.getWarInt("WAR_TOTAL_SESSIONS", town2);
        plugin.getLogger().info("[War] Session START: " + town1 + " vs " + town2
            + " (" + session + "/" + total + ")");

        t1.setWarStatus(town2, "SESSION_ACTIVE");
        t2.setWarStatus(town1, "SESSION_ACTIVE");
        long now = System.currentTimeMillis();
        // WAR_SESSION_START lets the boss bar compute how much of the session has passed.
        t1.setWarLong("WAR_SESSION_START", town2, now);
        t2.setWarLong("WAR_SESSION_START", town1, now);

        // Session end based on schedule (end-time)
        long endTime = findNextScheduledSessionEnd();
        t1.setWarLong("WAR_NEXT_EVENT", town2, endTime);
        t2.setWarLong("WAR_NEXT_EVENT", town1, endTime);

        broadcast("gui-buttons.diplomacy-war-session-start",
                Map.of("town1", town1, "town2", town2,
                        "session", String.valueOf(session), "total", String.valueOf(total)));

        // Schedule session end
        scheduleNextWarEvent(town1, town2);
    }

    private void endWarSession(String town1, String town2) {
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return;

        // Each town's points are read from its own side, keyed by the opponent, as addWarKill
        // writes them.
        int session = t1.getWarInt("WAR_SESSION", town2);
        int total = t1.getWarInt("WAR_TOTAL_SESSIONS", town2);
        int t1Points = t1.getWarInt("WAR_POINTS", town2);
        int t2Points = t2.getWarInt("WAR_POINTS", town1);

        broadcast("gui-buttons.diplomacy-war-session-end",
                Map.of("town1", town1, "town2", town2,
                        "session", String.valueOf(session),
                        "points1", String.valueOf(t1Points),
                        "points2", String.valueOf(t2Points)));

        // With a total of 3, sessions 1, 2 and 3 run, and the war ends when session 3 closes. A
        // missing total reads as no more than the counter, so the war ends after the current
        // session.
        if (session >= total) {
            t1.setWarStatus(town2, "WAITING");
            t2.setWarStatus(town1, "WAITING");
            endWar(town1, town2);
        } else {
            int nextSession = session + 1;
            t1.setWarInt("WAR_SESSION", town2, nextSession);
            t2.setWarInt("WAR_SESSION", town1, nextSession);
            t1.setWarStatus(town2, "WAITING");
            t2.setWarStatus(town1, "WAITING");
            // The next session waits for the next scheduled start, not for a fixed gap after this
            // session ended.
            long nextStart = findNextScheduledSessionStart();
            t1.setWarLong("WAR_NEXT_EVENT", town2, nextStart);
            t2.setWarLong("WAR_NEXT_EVENT", town1, nextStart);

            broadcast("gui-buttons.diplomacy-war-next-session",
                    Map.of("town1", town1, "town2", town2,
                            "session", String.valueOf(nextSession), "total", String.valueOf(total)));

            scheduleNextWarEvent(town1, town2);
        }
    }

    /**
     * Decides the winner, marks both sides COMPLETED and keeps the records that isConquered,
     * processDailyTributes and getConqueredInfo read later.
     */
    private void endWar(String town1, String town2) {
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return;

        int t1Points = t1.getWarInt("WAR_POINTS", town2);
        int t2Points = t2.getWarInt("WAR_POINTS", town1);

        String winner, loser;
        // A tie goes to town1, which is the first name passed through the scheduling chain,
        // normally the declarer.
        if (t1Points >= t2Points) {
            winner = town1;
            loser = town2;
        } else {
            winner = town2;
            loser = town1;
        }

        t1.setWarStatus(town2, "COMPLETED");
        t2.setWarStatus(town1, "COMPLETED");
        t1.addDiplomaticRelation("WAR_WINNER", town2, winner);
        t2.addDiplomaticRelation("WAR_WINNER", town1, winner);
        t1.addDiplomaticRelation("WAR_LOSER", town2, loser);
        t2.addDiplomaticRelation("WAR_LOSER", town1, loser);

        // Store war end info
        long now = System.currentTimeMillis();
        t1.setWarLong("WAR_END_TIME", town2, now);
        t2.setWarLong("WAR_END_TIME", town1, now);
        t1.setWarInt("WAR_FINAL_POINTS", town2, t1Points);
        t2.setWarInt("WAR_FINAL_POINTS", town1, t2Points);

        // Remove both war marker relations
        t1.removeDiplomaticRelation("WAR", town2);
        // Removing WAR while keeping WAR_STATUS, WAR_WINNER, WAR_LOSER, the kill and death counts
        // and the final points is what turns an active war into a conquest record.
        t2.removeDiplomaticRelation("WAR", town1);

        // The task running this code has already fired, so only its map slot needs clearing.
        warSessionTasks.remove(getWarKey(town1, town2));

        broadcast("gui-buttons.diplomacy-war-ended",
                Map.of("winner", winner, "loser", loser,
                        "points1", String.valueOf(t1Points), "points2", String.valueOf(t2Points)));
    }

    public void rescheduleWarTasks() {
        // Rebuilds scheduler tasks for every unfinished war from the data stored on the towns.
        // Events that are already past fire immediately through scheduleNextWarEvent.
        plugin.getLogger().info("[War] rescheduleWarTasks: scanning " + tm.getAllTowns().size() + " towns");
        for (Town town : tm.getAllTowns()) {
            List<String> wars = town.getWars();
            plugin.getLogger().info("[War] rescheduleWarTasks: town=" + town.getName() + " wars=" + wars);
            for (String enemy : wars) {
                String status = town.getWarStatus(enemy);
                int totalSessions = town.getWarInt("WAR_TOTAL_SESSIONS", enemy);
                plugin.getLogger().info("[War] rescheduleWarTasks: enemy=" + enemy
                    + " status=" + status + " totalSessions=" + totalSessions);
                if ("COMPLETED".equals(status)) continue;
                // Only schedule wars that were properly declared (have total sessions set)
                if (totalSessions <= 0) continue;
                // Always re-schedule for non-completed wars — even if status was not set yet
                scheduleNextWarEvent(town.getName(), enemy);
            }
        }
    }

    /**
     * Points are counted only during a session both sides see as active, so kills between sessions
     * change nothing.
     */
    public void addWarKill(String killerTown, String victimTown) {
        Town killer = tm.getTown(killerTown);
        Town victim = tm.getTown(victimTown);
        if (killer == null || victim == null) return;
        if (!isAtWar(killerTown, victimTown)) return;

        String kStatus = killer.getWarStatus(victimTown);
        String vStatus = victim.getWarStatus(killerTown);
        if (!"SESSION_ACTIVE".equals(kStatus) || !"SESSION_ACTIVE".equals(vStatus)) return;

        // With the default of 5 points per kill, a killer's side at 10 points moves to 15. Its
        // kill count and the victim's death count each go up by one.
        int pointsPerKill = plugin.getConfig().getInt("war.points-per-kill", 5);
        int kPoints = killer.getWarInt("WAR_POINTS", victimTown) + pointsPerKill;
        int kKills = killer.getWarInt("WAR_KILLS", victimTown) + 1;
        int vDeaths = victim.getWarInt("WAR_DEATHS", killerTown) + 1;

        killer.setWarInt("WAR_POINTS", victimTown, kPoints);
        killer.setWarInt("WAR_KILLS", victimTown, kKills);
        victim.setWarInt("WAR_DEATHS", killerTown, vDeaths);
    }

    public void processDailyTributes() {
        // Charges each conquered town a daily fee to its conqueror, based on how many chunks it
        // holds.
        double feePerChunk = plugin.getConfig().getDouble("war.daily-fee-per-chunk", 10.0);

        for (Town town : tm.getAllTowns()) {
            for (String enemy : town.getCompletedWarEnemies()) {
                String winner = town.getDiplomacyValue("WAR_WINNER", enemy);
                String loser = town.getDiplomacyValue("WAR_LOSER", enemy);
                if (winner == null || loser == null) continue;
                // Only the loser's own record triggers a charge, so each pair is billed once even
                // though both towns store the result.
                if (!loser.equals(town.getName())) continue;

                Town loserTown = tm.getTown(loser);
                Town winnerTown = tm.getTown(winner);
                if (loserTown == null || winnerTown == null) continue;

                int loserChunks = loserTown.getChunkCount();
                // For example, 12 chunks at the default 10.0 per chunk gives a fee of 120.0.
                double fee = loserChunks * feePerChunk;

                // If the loser cannot pay the full fee, the town is deleted instead of being
                // charged a partial amount. The mayor's notice is queued before the deletion, and
                // everyone is informed afterwards.
                if (loserTown.getBank() >= fee) {
                    loserTown.withdraw(fee);
                    winnerTown.deposit(fee);
                    notifyMayorOrQueue(winnerTown, "gui-buttons.diplomacy-war-tribute",
                            Map.of("town", loser, "amount", fmt(fee)));
                    notifyMayorOrQueue(loserTown, "gui-buttons.diplomacy-war-tribute-paid",
                            Map.of("town", winner, "amount", fmt(fee)));
                } else {
                    notifyMayorOrQueue(loserTown, "gui-buttons.diplomacy-war-town-deleted",
                            Map.of("town", loser, "winner", winner));
                    tm.deleteTown(loserTown);
                    broadcast("gui-buttons.diplomacy-war-town-deleted",
                            Map.of("town", loser, "winner", winner));
                }
            }
        }
    }

    private String getWarKey(String town1, String town2) {
        // The two names are put in order so both directions map to one key. For example, ("Beta",
        // "Alpha") and ("Alpha", "Beta") both give "Alpha:Beta".
        return town1.compareTo(town2) < 0 ? town1 + ":" + town2 : town2 + ":" + town1;
    }

    private void cleanWarData(String fromTown, String enemyTown) {
        // Clears one town's per-enemy war entries. WAR_END_TIME and WAR_FINAL_POINTS are not in
        // this list.
        Town town = tm.getTown(fromTown);
        if (town == null) return;
        town.removeDiplomaticRelation("WAR", enemyTown);
        town.removeDiplomaticRelation("WAR_POINTS", enemyTown);
        town.removeDiplomaticRelation("WAR_KILLS", enemyTown);
        town.removeDiplomaticRelation("WAR_DEATHS", enemyTown);
        town.removeDiplomaticRelation("WAR_SESSION", enemyTown);
        town.removeDiplomaticRelation("WAR_TOTAL_SESSIONS", enemyTown);
        town.removeDiplomaticRelation("WAR_STATUS", enemyTown);
        town.removeDiplomaticRelation("WAR_NEXT_EVENT", enemyTown);
        town.removeDiplomaticRelation("WAR_SESSION_START", enemyTown);
        town.removeDiplomaticRelation("WAR_WINNER", enemyTown);
        town.removeDiplomaticRelation("WAR_LOSER", enemyTown);
    }

    public void forceSessionStart(String town1, String town2) {
        // Starts a session at once by setting the next event to now, which makes
        // scheduleNextWarEvent fire immediately. fireWarEvent then opens a session because the
        // status is not active. A COMPLETED war is still skipped inside scheduleNextWarEvent.
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null || !isAtWar(town1, town2)) return;
        String status = t1.getWarStatus(town2);
        if ("SESSION_ACTIVE".equals(status)) return;
        t1.setWarLong("WAR_NEXT_EVENT", town2, System.currentTimeMillis());
        t2.setWarLong("WAR_NEXT_EVENT", town1, System.currentTimeMillis());
        scheduleNextWarEvent(town1, town2);
    }

    public void forceSessionEnd(String town1, String town2) {
        // This mirrors forceSessionStart but acts only while a session is active, so the immediate
        // fire goes to endWarSession and advances or finishes the war.
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null || !isAtWar(town1, town2)) return;
        String status = t1.getWarStatus(town2);
        if (!"SESSION_ACTIVE".equals(status)) return;
        t1.setWarLong("WAR_NEXT_EVENT", town2, System.currentTimeMillis());
        t2.setWarLong("WAR_NEXT_EVENT", town1, System.currentTimeMillis());
        scheduleNextWarEvent(town1, town2);
    }

    public int forceSessionStartAll() {
        // Returns how many war pairs were started. A war with no status yet is skipped here, even
        // though fireWarEvent would treat it like WAITING.
        int count = 0;
        for (Town town : tm.getAllTowns()) {
            for (String enemy : town.getWars()) {
                String status = town.getWarStatus(enemy);
                if (status == null || "SESSION_ACTIVE".equals(status) || "COMPLETED".equals(status)) continue;
                // Only the declaring side holds the session total, as in tickSessions.
                if (town.getWarInt("WAR_TOTAL_SESSIONS", enemy) <= 0) continue;
                Town enemyTown = tm.getTown(enemy);
                if (enemyTown == null) continue;
                town.setWarLong("WAR_NEXT_EVENT", enemy, System.currentTimeMillis());
                enemyTown.setWarLong("WAR_NEXT_EVENT", town.getName(), System.currentTimeMillis());
                scheduleNextWarEvent(town.getName(), enemy);
                count++;
            }
        }
        return count;
    }

    public int forceSessionEndAll() {
        // Returns how many active sessions were closed. As in forceSessionStartAll, only the side
        // holding the session total triggers, so each pair counts once.
        int count = 0;
        for (Town town : tm.getAllTowns()) {
            for (String enemy : town.getWars()) {
                String status = town.getWarStatus(enemy);
                if (!"SESSION_ACTIVE".equals(status) || town.getWarInt("WAR_TOTAL_SESSIONS", enemy) <= 0) continue;
                Town enemyTown = tm.getTown(enemy);
                if (enemyTown == null) continue;
                town.setWarLong("WAR_NEXT_EVENT", enemy, System.currentTimeMillis());
                enemyTown.setWarLong("WAR_NEXT_EVENT", town.getName(), System.currentTimeMillis());
                scheduleNextWarEvent(town.getName(), enemy);
                count++;
            }
        }
        return count;
    }

    // ─── Conquered System ─────────────────────────────────────────────

    /**
     * Returns true if winnerTown has conquered loserTown
     * (their war ended, and winnerTown is the recorded winner).
     */
    public boolean isConquered(String winnerTown, String loserTown) {
        // Both checks are read from the winner's own record, so the loser's copy of the result
        // plays no part.
        Town t = tm.getTown(winnerTown);
        if (t == null) return false;
        String status = t.getWarStatus(loserTown);
        String winner = t.getDiplomacyValue("WAR_WINNER", loserTown);
        return "COMPLETED".equals(status) && winnerTown.equals(winner);
    }

    /**
     * Returns a list of towns that the given town has defeated.
     */
    public List<Town> getConqueredTowns(Town town) {
        // Returns only the completed wars this town won, for enemies that still exist, sorted by
        // name.
        List<Town> result = new ArrayList<>();
        if (town == null) return result;
        for (String enemy : town.getCompletedWarEnemies()) {
            String winner = town.getDiplomacyValue("WAR_WINNER", enemy);
            if (!town.getName().equals(winner)) continue;
            Town enemyTown = tm.getTown(enemy);
            if (enemyTown != null) result.add(enemyTown);
        }
        result.sort(Comparator.comparing(Town::getName));
        return result;
    }

    /**
     * Returns formatted info string about a conquered town.
     * winnerTown = the town that won, loserTown = the conquered town.
     */
    public String getConqueredInfo(Town winnerTown, Town loserTown) {
        // Builds a chat block about a conquest from the records that endWar and addWarKill left
        // behind.
        if (winnerTown == null || loserTown == null) return "";
        long endTime = winnerTown.getWarLong("WAR_END_TIME", loserTown.getName());
        int wPoints = winnerTown.getWarInt("WAR_FINAL_POINTS", loserTown.getName());
        int lPoints = loserTown.getWarInt("WAR_FINAL_POINTS", winnerTown.getName());
        int wKills = winnerTown.getWarInt("WAR_KILLS", loserTown.getName());
        int lKills = loserTown.getWarInt("WAR_KILLS", winnerTown.getName());
        int wDeaths = winnerTown.getWarInt("WAR_DEATHS", loserTown.getName());
        int lDeaths = loserTown.getWarInt("WAR_DEATHS", winnerTown.getName());

        StringBuilder sb = new StringBuilder();
        sb.append("\u00a78\u00a7m---\u00a7r ").append(msg("war-conquered.header"))
          .append(" \u00a7e").append(loserTown.getName()).append(" \u00a78\u00a7m---\n");
        // WAR_END_TIME is checked against 0 so that no date line is shown for a record without a
        // stored end time.
        if (endTime > 0) {
            sb.append(" ").append(msg("war-conquered.conquered-date")).append(" \u00a7e")
              .append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(endTime))).append("\n");
        }
        // Daily tribute info
        double feePerChunk = plugin.getConfig().getDouble("war.daily-fee-per-chunk", 10.0);
        int loserChunks = loserTown.getChunkCount();
        double dailyFee = loserChunks * feePerChunk;
        sb.append(" ").append(msg("war-conquered.daily-tribute")).append(" \u00a7e")
          .append(String.format("%,.2f", dailyFee)).append("\n");

        sb.append(" ").append(msg("war-conquered.our-points")).append(" \u00a7e").append(wPoints)
          .append(" \u00a77| ").append(msg("war-conquered.enemy-points"))
          .append(" \u00a7e").append(lPoints).append("\n");
        sb.append(" ").append(msg("war-conquered.our-kills")).append(" \u00a7e").append(wKills)
          .append(" \u00a77| ").append(msg("war-conquered.enemy-kills"))
          .append(" \u00a7e").append(lKills).append("\n");
        sb.append(" ").append(msg("war-conquered.our-deaths")).append(" \u00a7e").append(wDeaths)
          .append(" \u00a77| ").append(msg("war-conquered.enemy-deaths"))
          .append(" \u00a7e").append(lDeaths).append("\n");
        sb.append(" ").append(msg("war-conquered.loser-chunks")).append(" \u00a7e").append(loserChunks).append("\n");
        sb.append("\u00a78\u00a7m---\u00a7r");
        return sb.toString();
    }

    // ─── Force Methods (Admin) ─────────────────────────────────────────

    public void forcePeace(String town1, String town2) {
        // Ends a war the same way as acceptPeace, but without needing a request and without
        // touching pending entries.
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return;
        String key = getWarKey(town1, town2);
        if (warSessionTasks.containsKey(key)) {
            warSessionTasks.get(key).cancel();
            warSessionTasks.remove(key);
        }
        cleanWarData(town1, town2);
        cleanWarData(town2, town1);
        broadcast("gui-buttons.diplomacy-peace-broadcast",
                Map.of("town1", town1, "town2", town2));
    }

    public void forcePact(String town1, String town2, int days) {
        // Creates a pact on both towns without a fee or an offer. Nothing happens if a pact
        // already exists either way, so an existing expiry is not extended.
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return;
        if (hasNonAggressionPact(town1, town2)) return;
        long expiry = System.currentTimeMillis() + days * 86400000L;
        String expiryStr = String.valueOf(expiry);
        t1.addDiplomaticRelation("NON_AGGRESSION", town2, expiryStr);
        t2.addDiplomaticRelation("NON_AGGRESSION", town1, expiryStr);
    }

    public void cancelPact(String town1, String town2) {
        // The pact is removed on both sides. No fee is returned because none is held once a pact
        // is active.
        Town t1 = tm.getTown(town1);
        Town t2 = tm.getTown(town2);
        if (t1 == null || t2 == null) return;
        t1.removeDiplomaticRelation("NON_AGGRESSION", town2);
        t2.removeDiplomaticRelation("NON_AGGRESSION", town1);
    }

    public String getDiplomacyInfoString(Town town) {
        // Builds an overview of a town's wars, alliances and pacts in chat color codes.
        if (town == null) return "\u00a77Town not found.";
        StringBuilder sb = new StringBuilder();
        sb.append("\u00a78\u00a7m---\u00a7r \u00a76").append(town.getName()).append(" Diplomacy \u00a78\u00a7m---\n");

        // Wars
        List<String> wars = town.getWars();
        if (wars.isEmpty()) {
            sb.append(" \u00a77Wars: \u00a7eNone\n");
        } else {
            sb.append(" \u00a7c\u00a7lWars:\n");
            for (String enemy : wars) {
                String status = town.getWarStatus(enemy);
                // Any status other than SESSION_ACTIVE, including COMPLETED or none at all, is
                // shown as Waiting.
                String statusStr = "SESSION_ACTIVE".equals(status) ? "\u00a7aActive" : "\u00a7eWaiting";
                sb.append("  \u00a7c! \u00a7e").append(enemy).append(" \u00a77(").append(statusStr).append("\u00a77)\n");
            }
        }

        // Alliances
        List<String> alliances = town.getAlliances();
        if (!alliances.isEmpty()) {
            sb.append(" \u00a7b\u00a7lAlliances:\n");
            for (String ally : alliances) {
                sb.append("  \u00a7b+ \u00a7e").append(ally).append("\n");
            }
        }

        // Pacts
        List<String> pacts = town.getNonAggressionPacts();
        if (!pacts.isEmpty()) {
            sb.append(" \u00a72\u00a7lPacts:\n");
            for (String pact : pacts) {
                String expiryStr = town.getDiplomacyValue("NON_AGGRESSION", pact);
                String timeLeft = "";
                if (expiryStr != null) {
                    try {
                        long expiry = Long.parseLong(expiryStr);
                        // An expiry already past shows as 0 instead of a negative time, until
                        // cleanupExpiredPacts removes it.
                        long remaining = Math.max(0, expiry - System.currentTimeMillis());
                        timeLeft = " \u00a77(" + formatTimeShort(remaining / 1000) + " left\u00a77)";
                    } catch (NumberFormatException ignored) {}
                }
                sb.append("  \u00a72~ \u00a7e").append(pact).append(timeLeft).append("\n");
            }
        }
        sb.append("\u00a78\u00a7m---\u00a7r");
        return sb.toString();
    }

    private Player getOnlineMayor(Town town) {
        // Bukkit.getPlayer returns null when the mayor is offline.
        return Bukkit.getPlayer(town.getMayor());
    }

    private void notifyMayorOrQueue(Town town, String messageKey, Map<String, String> placeholders) {
        if (town == null) return;
        // An online mayor gets the message directly. Otherwise the prefixed text is stored through
        // the notification manager under the mayor, so offers and refunds are not lost while the
        // mayor is away.
        Player player = Bukkit.getPlayer(town.getMayor());
        if (player != null) {
            mm.send(player, messageKey, placeholders);
        } else {
            String prefix = mm.getPrefix();
            String msg = prefix + mm.get(messageKey, placeholders);
            plugin.getNotificationManager().add(town.getMayor(), msg);
        }
    }

    public String getWarInfoString(Town town) {
        // Builds a per-enemy summary of status, session count, points, kills, deaths and time
        // until the next event.
        if (town == null) return "";
        List<String> wars = town.getWars();
        if (wars.isEmpty()) return msg("war-info.no-war");

        StringBuilder sb = new StringBuilder();
        sb.append(msg("war-info.header")).append("\n");
        for (String enemy : wars) {
            // Only enemies this town itself records a war with are listed.
            if (!town.isAtWarWith(enemy)) continue;
            String status = town.getWarStatus(enemy);
            int session = town.getWarInt("WAR_SESSION", enemy);
            int total = town.getWarInt("WAR_TOTAL_SESSIONS", enemy);
            int points = town.getWarInt("WAR_POINTS", enemy);
            int kills = town.getWarInt("WAR_KILLS", enemy);
            int deaths = town.getWarInt("WAR_DEATHS", enemy);
            long nextEvent = town.getWarLong("WAR_NEXT_EVENT", enemy);
            // A next event already in the past shows as zero time left.
            long remaining = Math.max(0, nextEvent - System.currentTimeMillis());

            sb.append("\u00a7c\u00a7l! \u00a7e").append(enemy).append("\n");
            sb.append(" ").append(msg("war-info.status")).append(" ")
              .append("SESSION_ACTIVE".equals(status) ? msg("war-info.active") : msg("war-info.waiting")).append("\n");
            sb.append(" ").append(msg("war-info.session")).append(" \u00a7e").append(session)
              .append("\u00a77/").append(total).append("\n");
            sb.append(" ").append(msg("war-info.points")).append(" \u00a7e").append(points).append("\n");
            sb.append(" ").append(msg("war-info.kills")).append(" \u00a7e").append(kills).append("\n");
            sb.append(" ").append(msg("war-info.deaths")).append(" \u00a7e").append(deaths).append("\n");

            long totalSecs = remaining / 1000;
            if ("SESSION_ACTIVE".equals(status)) {
                sb.append(" ").append(msg("war-info.remaining")).append(" \u00a7e")
                  .append(formatTimeShort(totalSecs)).append("\n");
            } else {
                sb.append(" ").append(msg("war-info.next-session")).append(" \u00a7e")
                  .append(formatTimeShort(totalSecs)).append("\n");
            }

            // The result line is shown only when a winner has been recorded for this enemy.
            String winner = town.getDiplomacyValue("WAR_WINNER", enemy);
            if (winner != null) {
                sb.append(" ").append(winner.equals(town.getName()) ? msg("war-info.won") : msg("war-info.lost")).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    public String getNextSessionInfo(Town town) {
        // With no wars, shows the general schedule and the time until the next start. With wars,
        // shows each war's session count and countdown.
        if (town == null) return "";
        List<String> wars = town.getWars();

        int startHour = plugin.getConfig().getInt("war.schedule.start-hour", 21);
        int startMinute = plugin.getConfig().getInt("war.schedule.start-minute", 0);

        if (wars.isEmpty()) {
            long nextStart = findNextScheduledSessionStart();
            long remaining = Math.max(0, nextStart - System.currentTimeMillis());
            List<DayOfWeek> days = getScheduledDays();
            StringBuilder sb = new StringBuilder();
            sb.append(msg("war-next-session.header")).append("\n");
            sb.append(" ").append(msg("war-next-session.schedule-days")).append(": \u00a7e");
            for (int i = 0; i < days.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(days.get(i).getDisplayName(TextStyle.FULL, Locale.getDefault()));
            }
            sb.append("\n");
            sb.append(" ").append(msg("war-next-session.schedule-time")).append(": \u00a7e")
              .append(String.format("%02d:%02d", startHour, startMinute))
              .append(" \u00a77(").append(getZoneId().getId()).append(")").append("\n");
            sb.append(" ").append(msg("war-next-session.remaining")).append(": \u00a7e")
              .append(formatTimeShort(remaining / 1000)).append("\n");
            return sb.toString();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(msg("war-next-session.header")).append("\n");
        for (String enemy : wars) {
            if (!town.isAtWarWith(enemy)) continue;
            String status = town.getWarStatus(enemy);
            if (status == null) status = "WAITING";
            // The floor of 1 keeps the display at no lower than 1/1 when a side has no stored
            // session counter or total.
            int session = Math.max(1, town.getWarInt("WAR_SESSION", enemy));
            int total = Math.max(1, town.getWarInt("WAR_TOTAL_SESSIONS", enemy));
            long nextEvent = town.getWarLong("WAR_NEXT_EVENT", enemy);
            long remaining = Math.max(0, nextEvent - System.currentTimeMillis());

            sb.append("\u00a7c\u00a7l\u2694 ").append(enemy)
              .append(" \u00a77(\u00a7e").append(session).append("\u00a77/").append(total).append("\u00a77)\n");

            if ("SESSION_ACTIVE".equals(status)) {
                sb.append(" ").append(msg("war-next-session.session-active")).append("\n");
                sb.append(" ").append(msg("war-next-session.remaining")).append(": \u00a7e")
                  .append(formatTimeShort(remaining / 1000)).append("\n");
            } else {
                sb.append(" ").append(msg("war-next-session.session-waiting")).append("\n");
                sb.append(" ").append(msg("war-next-session.begins")).append(": \u00a7e")
                  .append(formatTimeShort(remaining / 1000)).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    private String msg(String key) {
        // Message texts use & color codes, which are turned into section-sign codes here before
        // being added to chat strings.
        return ChatColor.translateAlternateColorCodes('&', mm.get(key));
    }

    private String formatTimeShort(long totalSecs) {
        // Shows at most three units, chosen by the largest unit present. For example, 93784
        // seconds is 1 day, 2 hours, 3 minutes and 4 seconds, and it prints as days, hours and
        // minutes only, dropping the 4 seconds.
        long days = totalSecs / 86400;
        long hours = (totalSecs % 86400) / 3600;
        long mins = (totalSecs % 3600) / 60;
        long secs = totalSecs % 60;
        String d = msg("war-next-session.time-days");
        String h = msg("war-next-session.time-hours");
        String m = msg("war-next-session.time-minutes");
        String s = msg("war-next-session.time-seconds");
        if (days > 0) return days + d + " " + hours + h + " " + mins + m;
        if (hours > 0) return hours + h + " " + mins + m + " " + secs + s;
        if (mins > 0) return mins + m + " " + secs + s;
        return secs + s;
    }

    public int getPactRequestDays(String requesterTown, String targetTown) {
        // This is the same lookup and 1-day default that acceptNonAggressionPact uses, so the days
        // shown match the days granted.
        return pactDurations.getOrDefault(requesterTown + ":" + targetTown, 1);
    }

    // ─── Broadcast Helper ──────────────────────────────────────

    private boolean shouldBroadcastSessions() {
        // Defaults to true, so session messages are broadcast unless the config turns them off.
        return plugin.getConfig().getBoolean("war.broadcast-session-messages", true);
    }

    private void broadcast(String messageKey, Map<String, String> placeholders) {
        // The prefix covers both the session-start and session-end keys, and two more keys are
        // named exactly. All other broadcasts, such as declarations, peace and alliances, are
        // always sent.
        if ((messageKey.startsWith("gui-buttons.diplomacy-war-session")
                || messageKey.equals("gui-buttons.diplomacy-war-next-session")
                || messageKey.equals("gui-buttons.diplomacy-war-ended"))
                && !shouldBroadcastSessions()) {
            plugin.getLogger().info("[War] Broadcast suppressed (config): " + messageKey);
            return;
        }
        // The text is logged as well as sent to every online player, so a record exists even when
        // no one is online.
        String msg = mm.get(messageKey, placeholders);
        plugin.getLogger().info("[War] " + msg);
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(msg);
        }
    }

    // ─── War Boss Bar ──────────────────────────────────────────

    public void startBossBarTask() {
        // Any existing timer and bar are stopped first, so calling this again never leaves two
        // timers updating the display.
        stopBossBarTask();
        if (!plugin.getConfig().getBoolean("war.boss-bar", true)) return;

        warBossBar = Bukkit.createBossBar("", BarColor.RED, BarStyle.SOLID);
        warBossBar.setVisible(false);

        // Runs every 20 ticks, which is once a second, starting at once. The timer keeps running
        // while no session is active and just hides the bar.
        bossBarTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long endTime = 0;
            long startTime = 0;
            boolean active = false;
            for (Town town : tm.getAllTowns()) {
                for (String enemy : town.getWars()) {
                    // The first active session found in town order drives the bar, so with several
                    // wars in session at once only one countdown is shown.
                    if ("SESSION_ACTIVE".equals(town.getWarStatus(enemy))) {
                        active = true;
                        endTime = town.getWarLong("WAR_NEXT_EVENT", enemy);
                        startTime = town.getWarLong("WAR_SESSION_START", enemy);
                        break;
                    }
                }
                if (active) break;
            }
            if (!active) {
                warBossBar.removeAll();
                warBossBar.setVisible(false);
                return;
            }
            long remaining = Math.max(0, endTime - System.currentTimeMillis());
            // For example, a 60-minute session with 15 minutes left gives a progress of 15/60 =
            // 0.25. A zero or negative total leaves the previous progress unchanged.
            long total = endTime - startTime;
            String timeStr = formatTimeShort(remaining / 1000);
            String msg = mm.get("gui-buttons.war-bossbar", Map.of("time", timeStr));
            warBossBar.setTitle(mm.colorize(msg));
            if (total > 0) {
                warBossBar.setProgress(Math.min(1.0, (double) remaining / total));
            }
            // Players are added on every run, so anyone who joined during a session sees the bar
            // within a second.
            for (Player p : Bukkit.getOnlinePlayers()) {
                warBossBar.addPlayer(p);
            }
            warBossBar.setVisible(true);
        }, 0L, 20L);
    }

    public void stopBossBarTask() {
        // Both fields are set to null after cleanup, so calling this repeatedly, or before
        // startBossBarTask, is harmless.
        if (bossBarTask != null) {
            bossBarTask.cancel();
            bossBarTask = null;
        }
        if (warBossBar != null) {
            warBossBar.removeAll();
            warBossBar = null;
        }
    }

    private String fmt(double v) {
        // Formats with grouping and two decimals in the default locale. For example, 1234.5
        // becomes "1,234.50" in an English locale.
        return String.format("%,.2f", v);
    }
}
