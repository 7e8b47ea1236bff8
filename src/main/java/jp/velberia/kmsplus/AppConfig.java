/*
 * Keeps the app's edition as one static number and answers each of its checks from it.
 * Single-edition checks compare the number exactly through the private helper, and range checks
 * test its hundreds. The group and feature methods only combine those checks, so nothing is cached
 * and a call to setEdition changes every later answer. The string getters map the same number to a
 * portal URL, a feedback string resource and a store URL, and the nested VersionInfo maps it to a
 * major version and a display version.
 */
package jp.velberia.kmsplus;

import android.content.Context;

public class AppConfig {
    /**
     * Defaults to 300, so until setEdition runs, isStandardEdition is true and every 300 check
     * matches. Any int is accepted; a value without a case falls to each switch's default branch
     * and matches no exact check.
     */
    public static int edition = 300;

    public static void setEdition(int value) {
        edition = value;
    }

    public static boolean isStandardEdition() {
        return isEdition300();
    }

    /**
     * True for 104 and for every edition outside 300, 320, group A and 110. The first test is
     * needed because 104 belongs to group A and would otherwise be excluded. Examples: 101 and 999
     * give true, 102 and 320 give false, 104 gives true.
     */
    public static boolean isUnrestrictedEdition() {
        return isEdition104()
                || !(isEdition300()
                || isEdition320()
                || isEditionGroupA()
                || isEdition110());
    }

    public static boolean isEdition216() {
        return isEdition(216);
    }

    public static boolean isEdition215() {
        return isEdition(215);
    }

    /**
     * Covers 200 through 299 except 215. This leaves 215 to isAuthExemptEdition and
     * skipsSerialAuth, so it never also counts as a user-auth or license-key edition. Example: 216
     * is true, 215 false, 300 false.
     */
    public static boolean isEdition2xx() {
        return edition >= 200 && edition < 300 && edition != 215;
    }

    public static boolean isEdition300Variant() {
        return isEdition(300);
    }

    public static boolean isEdition300Or321() {
        return isEdition300() || isEdition321();
    }

    public static boolean isEdition300() {
        return isEdition(300);
    }

    public static boolean isEdition320() {
        return isEdition(320);
    }

    public static boolean isEdition321() {
        return isEdition(321);
    }

    /**
     * Covers 100 through 199 by range, so a value without its own check, such as 150, also counts,
     * unlike the exact checks.
     */
    public static boolean isLegacyEdition() {
        return edition >= 100 && edition < 200;
    }

    public static boolean isEdition201() {
        return isEdition(201);
    }

    public static boolean isEdition204() {
        return isEdition(204);
    }

    public static boolean isEdition310() {
        return isEdition(310);
    }

    public static boolean isEdition207() {
        return isEdition(207);
    }

    public static boolean isEdition202() {
        return isEdition(202);
    }

    /**
     * Eight editions: 310, 102, 109, 207, 111, 202, 103 and 104. usesBurglarLogin, isVpnSupported
     * and isUnrestrictedEdition read this set.
     */
    public static boolean isEditionGroupA() {
        return isEdition310() || isEdition102() || isEdition109() || isEdition207() || isEdition111() || isEdition202() || isEdition103() || isEdition104();
    }

    public static boolean isEdition101Or102() {
        return isEdition101() || isEdition102();
    }

    public static boolean isEdition101() {
        return isEdition(101);
    }

    public static boolean isEdition102() {
        return isEdition(102);
    }

    public static boolean isEdition103() {
        return isEdition(103);
    }

    public static boolean isEdition104() {
        return isEdition(104);
    }

    public static boolean isEdition107() {
        return isEdition(107);
    }

    public static boolean isEdition999() {
        return isEdition(999);
    }

    /**
     * Same check as isEdition108Check; the group methods, isScanOnly and BaseActivity call this
     * one.
     */
    public static boolean isEdition108Variant() {
        return isEdition(108);
    }

    public static boolean isEdition108Check() {
        return isEdition(108);
    }

    public static boolean isEdition109() {
        return isEdition(109);
    }

    public static boolean isEdition110() {
        return isEdition(110);
    }

    /**
     * Same set as group A but with 108 in place of 111, so 111 is false here and 108 true.
     */
    public static boolean isEditionGroupB() {

        return isEdition310() ||
                isEdition108Variant() ||
                isEdition104() ||
                isEdition207() ||
                isEdition202() ||
                isEdition102() ||
                isEdition109() ||
                isEdition103();
    }

    public static boolean isEdition111() {
        return isEdition(111);
    }

    public static boolean isEdition106() {
        return isEdition(106);
    }

    /**
     * Exact equality on the static field; every single-value check in this class goes through it,
     * and no range is implied.
     */
    private static boolean isEdition(int compare) {
        return edition == compare;
    }

    public static boolean isEdition102Or109() {
        return isEdition(102) || isEdition109();
    }

    /**
     * Group B without 102 and 109: six editions, 310, 108, 104, 207, 202 and 103.
     */
    public static boolean isEditionGroupC() {
        return isEdition310() || isEdition108Variant()
                || isEdition104()
                || isEdition207()
                || isEdition202()
                || isEdition103();
    }

    // エディションごとの提携先ページのURLを返す
    public static String getPortalUrl(Context context) {
        // Editions 104 and 111 share one address, and every value without a case, including the
        // default 300, gets the last address.
        switch (edition) {
            case 102:
                // The device ID is read from DeviceInfoStore at call time. If none has been
                // stored, that returns an empty string and the query ends with an empty value.
                return "http://www.partner-e.example/addin.php?soft=kms&no=" + DeviceInfoStore.getDeviceId(context);
            case 104:
            case 111:
                return "http://www.partner-d.example/video/customer/index.php";
            case 109:
                return "https://www.partner-a.example/web/ltvs/index.html";
            case 106:
                return "http://portal.partner-c.example/start/";
            case 107:
                return "http://alt.partner-b.example/start";
            default:
                return "http://portal.partner-b.example/start";
        }
    }

    /**
     * Builds a string resource name from a suffix: any 1xx edition uses 100, any 2xx uses 200, 321
     * uses 300, and every other edition uses its own number. Examples: 216 looks up
     * app_feedback_formate_200, and 310 looks up app_feedback_formate_310.
     */
    public static int getFeedbackStringId(Context context) {
        int version = edition;
        if (edition >= 100 && edition < 200) {
            version = 100;
        } else if (edition >= 200 && edition < 300) {
            version = 200;
        } else if (edition == 321) {
            version = 300;
        }
        // getIdentifier returns 0 when the package has no string of that name, so an edition
        // without its own string yields 0 rather than an exception.
        return context.getResources().getIdentifier(
                "app_feedback_formate_" + version,
                "string",
                context.getPackageName());
    }

    /**
     * Returns one of two dedicated addresses for 310 and 102 and an empty string for each edition
     * in the shared case block. Everything else, including 300 and 999, gets the default address.
     */
    public static String getPlayStoreUrl() {
        switch (edition) {
            case 310:
                return "https://play.google.com/store/apps/details?id=com.ikingsoftjp.mguard";
            case 100:
            case 101:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 320:
            case 321:
                // The listed editions are 100, 101, 103 to 111, 200 to 233, 320 and 321; 102 is
                // not among them because it has its own case below.
                return "";
            case 102:
                return "https://play.google.com/store/apps/details?id=com.ikingsoftjp.mguardprooem5_kms&hl=ja";
            default:
                return "https://play.google.com/store/apps/details?id=com.ikingsoftjp.mguardpro";
        }
    }

    /**
     * True for any edition other than 300, including 999 and values without a case.
     */
    public static boolean isNonStandardEdition() {
        return !isStandardEdition();
    }

    // The partner (OEM) editions, named as the main screen and the splash name them.
    public static boolean isOem5kms() {
        return isEdition102();
    }

    /**
     * Forwards through isOem5kms, so it matches 102 only.
     */
    public static boolean hasOem5kmsPolicy() {
        return isOem5kms();
    }

    public static boolean isOem51() {
        return isEdition109();
    }

    public static boolean isOem52() {
        return isEdition110();
    }

    public static boolean isOem53() {
        return isEdition111();
    }

    public static boolean isOem12() {
        return isEdition104();
    }

    public static boolean isOem13() {
        return isEdition103();
    }

    public static boolean isOem6() {
        return isEdition106();
    }

    public static boolean isScanOnly() {
        return isEdition108Variant();
    }

    public static boolean isOnlyTablet() {
        return isEdition202();
    }

    public static boolean isGooglePlay() {
        return isEdition310();
    }

    /**
     * The editions that get the default shortcut list: 300, 320, 321 and 999.
     */
    public static boolean isGenericEdition() {
        return isEdition300Or321() || isEdition320() || isEdition999();
    }

    /**
     * Group A keeps its anti-theft account on the portal, so it signs in first.
     */
    public static boolean usesBurglarLogin() {
        return isEditionGroupA();
    }

    /**
     * The editions whose policy texts the main screen picks.
     */
    public static boolean showsPolicy() {
        // Six editions match: 102, 109, 104, 108, 202 and 106.
        return isOem5kms() || isOem51() || isOem12() || isScanOnly() || isOnlyTablet() || isOem6();
    }

    public static boolean hidesHeaderAfterPolicy() {
        return isScanOnly();
    }

    // OEM52 has neither the privacy space nor the process manager in its own list.
    public static boolean hidesPrivacySpace() {
        return isOem52();
    }

    public static boolean hidesProcessManager() {
        return isOem52();
    }

    // The scan-only edition keeps away from contacts, calls and background apps.
    public static boolean isContactsAccessDisabled() {
        return isScanOnly();
    }

    public static boolean isCallPrivacyDisabled() {
        return isScanOnly();
    }

    public static boolean isCallLogDisabled() {
        return isScanOnly();
    }

    public static boolean isBackgroundAppCheckDisabled() {
        return isScanOnly();
    }

    /**
     * A tablet has call blocking only below M.
     */
    public static boolean isCallBlockRestricted() {
        return isOnlyTablet();
    }

    /**
     * SMS blocking and the private SMS are standard-edition features, like their tabs.
     */
    public static boolean isSmsFilterEnabled() {
        return isStandardEdition();
    }

    /**
     * The Google Play edition gets its notices by FCM instead.
     */
    public static boolean isPushPollingEnabled() {
        // True for every edition except 310.
        return !isGooglePlay();
    }

    public static boolean isRestrictedEdition() {
        return isEdition107();
    }

    // How each edition is licensed, as OnlineAuthManager and the settings screen tell them apart.
    public static boolean isSerialAuthEdition() {
        // The auth predicates split the editions: 1xx is license auth, 2xx other than 215 is user
        // auth, 215 is exempt, 300 and 321 are serial, and 310 is business. 320, 999 and any other
        // value match none of them.
        return isEdition300Or321();
    }

    public static boolean isLicenseAuthEdition() {
        return isLegacyEdition();
    }

    public static boolean isUserAuthEdition() {
        return isEdition2xx();
    }

    public static boolean isBusinessAuthEdition() {
        return isEdition310();
    }

    public static boolean isAuthExemptEdition() {
        return isEdition215();
    }

    /**
     * Same range as isLicenseAuthEdition, so both give the same answer for every edition.
     */
    public static boolean isSerialEdition() {
        return isLegacyEdition();
    }

    /**
     * Same set as isUserAuthEdition: 2xx except 215.
     */
    public static boolean isLicenseKeyEdition() {
        return isEdition2xx();
    }

    /**
     * Same single edition as isAuthExemptEdition.
     */
    public static boolean skipsSerialAuth() {
        return isEdition215();
    }

    public static boolean autoChecksUpdates() {
        return isEdition321();
    }

    /**
     * The trial editions, which need an online check of their serial.
     */
    public static boolean requiresOnlineAuth() {
        // Matches exactly the same two editions as isSerialAuthEdition.
        return isEdition300Or321();
    }

    /**
     * The smallest editions have no blue-light row or shortcuts in the browser settings.
     */
    public static boolean isFeatureLimited() {
        // True for 108 and 110 only.
        return isScanOnly() || isOem52();
    }

    // The DNS VPN goes with the same editions as the main screen's VPN offer.
    public static boolean isVpnSupported() {
        // Forwards to group A through usesBurglarLogin, so it is true for the same eight editions.
        return usesBurglarLogin();
    }

    public static boolean isVpnRestricted() {
        return isOem12();
    }

    public static boolean isVpnBlocked() {
        return isOnlyTablet();
    }

    public static boolean isVpnDisabled() {
        // True for 106 and, through hidesProcessManager, for 110.
        return isOem6() || hidesProcessManager();
    }

    /**
     * Called once the user agrees to the policy; the caller has stored the agreement, and no
     * edition needs more.
     */
    public static void onPolicyAgreed() {
    }

    public static class VersionInfo {
        /**
         * Collapses the edition to its hundreds as a string: 999 gives 999, 100 to 111 give 100,
         * and 200 to 233 give 200. All other values give 300, including 310, 320, 321 and values
         * without a case such as 112 or 234.
         */
        public static String getMajorVersion() {
            switch (edition) {
                case 999:
                    return "999";

                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                    return "100";

                case 200:
                case 201:
                case 202:
                case 203:
                    return "200";

                // Returns the same major version as the block above; together the two blocks cover
                // 200 to 233.
                case 204:
                case 205:
                case 206:
                case 207:
                case 208:
                case 209:
                case 210:
                case 211:
                case 212:
                case 213:
                case 214:
                case 215:
                case 216:
                case 217:
                case 218:
                case 219:
                case 220:
                case 221:
                case 222:
                case 223:
                case 224:
                case 225:
                case 226:
                case 227:
                case 228:
                case 229:
                case 230:
                case 231:
                case 232:
                case 233:
                    return "200";

                default:
                    return "300";
            }
        }

        public static String getVersionName() {
            switch (edition) {
                case 999:
                    return "9.9.9";

                case 100:
                    return "1.4";
                case 101:
                    return "1.4.1";
                case 102:
                    return "1.4.2";
                case 103:
                    return "1.4.3";
                case 104:
                    return "1.4.4";
                case 105:
                    return "1.4.5";
                case 106:
                    return "1.4.6";
                case 107:
                    return "1.4.7";
                case 108:
                    return "1.4.8";
                case 109:
                    return "1.4.9";
                case 110:
                    return "1.4.10";
                case 111:
                    return "1.4.11";

                case 200:
                    return "1.5";
                case 201:
                    return "1.5.1";
                case 202:
                    return "1.5.2";
                case 203:
                    return "1.5.3";
                case 204:
                    return "1.5.4";
                case 205:
                    return "1.5.5";
                case 206:
                    return "1.5.6";
                case 207:
                    return "1.5.7";
                case 208:
                    return "1.5.8";
                case 209:
                    return "1.5.9";
                case 210:
                    return "1.5.7.1";
                case 211:
                    return "1.5.7.2";
                case 212:
                    return "1.5.7.3";
                case 213:
                    return "1.5.7.4";
                case 214:
                    return "1.5.7.5";
                case 215:
                    return "1.5.10";
                case 216:
                    return "1.5.11";
                case 217:
                    return "1.5.12";
                case 218:
                    return "1.5.13";
                case 219:
                    return "1.5.14";
                case 220:
                    return "1.5.15";
                case 221:
                    return "1.5.16";
                case 222:
                    return "1.5.17";
                case 223:
                    return "1.5.18";
                case 224:
                    return "1.5.19";
                case 225:
                    return "1.5.20";
                case 226:
                    return "1.5.21";
                case 227:
                    return "1.5.22";
                case 228:
                    return "1.5.23";
                case 229:
                    return "1.5.24";
                case 230:
                    return "1.5.25";
                case 231:
                    return "1.5.26";
                case 232:
                    return "1.5.27";
                case 233:
                    return "1.5.28";

                case 321:
                    return "1.3.1";

                default:
                    // Reached by 300, 310, 320 and any value without a case.
                    return "1.3";
            }
        }
    }
}
