/*
 * Maps a position number to one of the Boolean voice flags on an AlarmSettingModel, either
 * flipping it (toggleVoice) or reading it (isVoiceEnabled). Both methods first call
 * PrefsHelper.isVip with the application context. They then use one of two position tables:
 * positions 0 to 22 when it returns true, or positions 0 to 6 over a subset of the same flags when
 * it returns false. Each table is written out once in each method, so a position flipped by one is
 * read back by the other only while the tables match and isVip gives the same answer for both
 * calls. A null flag counts as off in both methods, and positions outside the active table are
 * ignored.
 */
package com.obvifen.utils;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.ui.component.LienBaseApplication;

/**
 * Holds only static methods and no state of its own, so each call asks PrefsHelper again and
 * nothing is cached between calls.
 */
public class AlarmUtils {
    /**
     * Flips the flag selected by index. The form !(flag != null && flag) reads null as false, so
     * null becomes true, true becomes false and false becomes true, and a matched flag is never
     * left null. An index with no case, such as 23 for VIP or 7 otherwise, leaves the model
     * untouched and throws nothing, because model is dereferenced only inside a matching case.
     */
    public static void toggleVoice(AlarmSettingModel model, int index) {
        // Read on every call, so the same index can reach different flags from one call to the
        // next: index 0 flips asysVoice when this is true but tacVoice when it is false.
        boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
        if (isVip) {
            switch (index) {
                case 0:
                    // Example: asysVoice null gives !(false), which is true; asysVoice true gives
                    // !(true), which is false.
                    model.asysVoice = !(model.asysVoice != null && model.asysVoice);
                    break;
                case 1:
                    model.vfvtaVoice = !(model.vfvtaVoice != null && model.vfvtaVoice);
                    break;
                case 2:
                    model.tacVoice = !(model.tacVoice != null && model.tacVoice);
                    break;
                case 3:
                    model.brdVoice = !(model.brdVoice != null && model.brdVoice);
                    break;
                case 4:
                    model.vtaVoice = !(model.vtaVoice != null && model.vtaVoice);
                    break;
                case 5:
                    model.vbrdVoice = !(model.vbrdVoice != null && model.vbrdVoice);
                    break;
                case 6:
                    model.nsvtVoice = !(model.nsvtVoice != null && model.nsvtVoice);
                    break;
                case 7:
                    model.vrtVoice = !(model.vrtVoice != null && model.vrtVoice);
                    break;
                case 8:
                    model.runVoice = !(model.runVoice != null && model.runVoice);
                    break;
                case 9:
                    model.cptVoice = !(model.cptVoice != null && model.cptVoice);
                    break;
                case 10:
                    model.mtiVoice = !(model.mtiVoice != null && model.mtiVoice);
                    break;
                case 11:
                    model.bgmVoice = !(model.bgmVoice != null && model.bgmVoice);
                    break;
                case 12:
                    model.tgmVoice = !(model.tgmVoice != null && model.tgmVoice);
                    break;
                case 13:
                    model.vpbVoice = !(model.vpbVoice != null && model.vpbVoice);
                    break;
                case 14:
                    model.iregVoice = !(model.iregVoice != null && model.iregVoice);
                    break;
                case 15:
                    model.afVoice = !(model.afVoice != null && model.afVoice);
                    break;
                case 16:
                    model.pasVoice = !(model.pasVoice != null && model.pasVoice);
                    break;
                case 17:
                    model.misVoice = !(model.misVoice != null && model.misVoice);
                    break;
                case 18:
                    model.pnsVoice = !(model.pnsVoice != null && model.pnsVoice);
                    break;
                case 19:
                    model.pnpVoice = !(model.pnpVoice != null && model.pnpVoice);
                    break;
                case 20:
                    model.pncVoice = !(model.pncVoice != null && model.pncVoice);
                    break;
            }
            // Positions 21 and 22 sit in a second switch. Its cases do not overlap the first
            // switch's 0 to 20, so for any index at most one of the two switches changes a flag.
            switch (index) {
                case 21:
                    model.stealertVoice = !(model.stealertVoice != null && model.stealertVoice);
                    break;
                case 22:
                    model.stdalertVoice = !(model.stdalertVoice != null && model.stdalertVoice);
                    break;
            }
        } else {
            // Non-VIP position 0 is the flag at VIP position 2. Positions 1 to 6 follow VIP
            // positions 3, 14, 15, 13, 16 and 17.
            switch (index) {
                case 0:
                    model.tacVoice = !(model.tacVoice != null && model.tacVoice);
                    break;
                case 1:
                    model.brdVoice = !(model.brdVoice != null && model.brdVoice);
                    break;
                case 2:
                    model.iregVoice = !(model.iregVoice != null && model.iregVoice);
                    break;
                case 3:
                    model.afVoice = !(model.afVoice != null && model.afVoice);
                    break;
                case 4:
                    model.vpbVoice = !(model.vpbVoice != null && model.vpbVoice);
                    break;
                case 5:
                    model.pasVoice = !(model.pasVoice != null && model.pasVoice);
                    break;
                case 6:
                    model.misVoice = !(model.misVoice != null && model.misVoice);
                    break;
            }
        }
    }

    /**
     * Returns the flag that toggleVoice would flip for the same index and the same isVip result,
     * reading null as false. It also returns false for any index outside the active table, such as
     * 7 when not VIP, so a false result does not tell an unset flag apart from an unknown
     * position.
     */
    public static boolean isVoiceEnabled(AlarmSettingModel model, int index) {
        boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
        // Starts false, so it stays false when no case below matches the index.
        boolean enabled = false;
        if (isVip) {
            switch (index) {
                case 0:
                    enabled = model.asysVoice != null && model.asysVoice;
                    break;
                case 1:
                    enabled = model.vfvtaVoice != null && model.vfvtaVoice;
                    break;
                case 2:
                    enabled = model.tacVoice != null && model.tacVoice;
                    break;
                case 3:
                    enabled = model.brdVoice != null && model.brdVoice;
                    break;
                case 4:
                    enabled = model.vtaVoice != null && model.vtaVoice;
                    break;
                case 5:
                    enabled = model.vbrdVoice != null && model.vbrdVoice;
                    break;
                case 6:
                    enabled = model.nsvtVoice != null && model.nsvtVoice;
                    break;
                case 7:
                    enabled = model.vrtVoice != null && model.vrtVoice;
                    break;
                case 8:
                    enabled = model.runVoice != null && model.runVoice;
                    break;
                case 9:
                    enabled = model.cptVoice != null && model.cptVoice;
                    break;
                case 10:
                    enabled = model.mtiVoice != null && model.mtiVoice;
                    break;
                case 11:
                    enabled = model.bgmVoice != null && model.bgmVoice;
                    break;
                case 12:
                    enabled = model.tgmVoice != null && model.tgmVoice;
                    break;
                case 13:
                    enabled = model.vpbVoice != null && model.vpbVoice;
                    break;
                case 14:
                    enabled = model.iregVoice != null && model.iregVoice;
                    break;
                case 15:
                    enabled = model.afVoice != null && model.afVoice;
                    break;
                case 16:
                    enabled = model.pasVoice != null && model.pasVoice;
                    break;
                case 17:
                    enabled = model.misVoice != null && model.misVoice;
                    break;
                case 18:
                    enabled = model.pnsVoice != null && model.pnsVoice;
                    break;
                case 19:
                    enabled = model.pnpVoice != null && model.pnpVoice;
                    break;
                case 20:
                    enabled = model.pncVoice != null && model.pncVoice;
                    break;
                case 21:
                    enabled = model.stealertVoice != null && model.stealertVoice;
                    break;
                case 22:
                    enabled = model.stdalertVoice != null && model.stdalertVoice;
                    break;
            }
        } else {
            // Must stay in step with the non-VIP table in toggleVoice: index 2 reads iregVoice
            // here and flips iregVoice there, and index 4 reads vpbVoice in both.
            switch (index) {
                case 0:
                    enabled = model.tacVoice != null && model.tacVoice;
                    break;
                case 1:
                    enabled = model.brdVoice != null && model.brdVoice;
                    break;
                case 2:
                    enabled = model.iregVoice != null && model.iregVoice;
                    break;
                case 3:
                    enabled = model.afVoice != null && model.afVoice;
                    break;
                case 4:
                    enabled = model.vpbVoice != null && model.vpbVoice;
                    break;
                case 5:
                    enabled = model.pasVoice != null && model.pasVoice;
                    break;
                case 6:
                    enabled = model.misVoice != null && model.misVoice;
                    break;
            }
        }
        return enabled;
    }
}
