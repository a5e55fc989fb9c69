// Stand-in for Google Play Games (play-services-games): keeps the reported achievement steps and
// unlocks, and answers an Intent for the achievements screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /** What was reported in this process: steps by achievement id, and the unlocked ids. */
    public static final Map<String, Integer> steps = new HashMap<>();
    public static final Set<String> unlocked = new HashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void setSteps(String id, int numSteps) {
        steps.put(id, numSteps);
    }

    public void unlock(String id) {
        unlocked.add(id);
    }
}
