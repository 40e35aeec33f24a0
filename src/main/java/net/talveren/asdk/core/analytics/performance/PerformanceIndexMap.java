/*
 * Defines, for each measured flow, the mapping from point names to the numbers written in the
 * second log column. Each PerformanceFlowIndex constant fills its own HashMap in loadPointMap, and
 * its ordinal serves as the flow number in logs and as the slot of the manager's run counter. Most
 * flows use the no-argument load with fixed numbers; OS uses only the variant taking a start
 * index, and the OS_SUB_INDEX constants supply start values spaced three apart. Lookups go through
 * isExistPointMapKey first and then getPointMapKeyData, as PerformanceData.record does.
 */
package net.talveren.asdk.core.analytics.performance;

import java.util.HashMap;
import java.util.Map;

/**
 * 開始インデックス別の個々の計測ポイント管理マップ
 *
 */
public class PerformanceIndexMap {
    /**
     * Point names passed to record must equal these strings exactly, because lookup is a
     * case-sensitive HashMap key match; the string value, not the constant name, is what is
     * matched, so each value must be used as it stands here.
     */
    public static final String INDEX_KEY_POPUP_START = "popup_start";
    public static final String INDEX_KEY_URL_LOAD_START = "url_load_start";
    public static final String INDEX_KEY_URL_LOAD_ERROR = "url_laod_error";
    public static final String INDEX_KEY_URL_LOAD_END = "url_load_end";
    public static final String INDEX_KEY_POST_START = "post_start";
    public static final String INDEX_KEY_CANCEL = "cancel";
    public static final String INDEX_KEY_DISMISS = "dismiss";
    public static final String INDEX_KEY_FINISH = "finish";
    public static final String INDEX_KEY_GOTO_DEPOSIT = "goto_deposit";
    public static final String INDEX_KEY_UM_START = "um_start";
    public static final String INDEX_KEY_DASHBOARD_START = "dashboard_start";
    public static final String INDEX_KEY_LAUNCH_NATIVEAPP = "launch_nativeapp";
    public static final String INDEX_KEY_NOTIFICATIONBOARD_START = "notificationboard_start";
    public static final String INDEX_KEY_HISTORY_START = "history_start";
    public static final String INDEX_KEY_CONTACT_START = "contact_start";
    public static final String INDEX_KEY_GOTO_UM = "goto_um";
    public static final String INDEX_KEY_GOTO_NOTIFICATIONBOARD = "goto_notificationboard";
    public static final String INDEX_KEY_SELECT_SUBNAVI = "select_subnavi";
    public static final String INDEX_KEY_SELECT_UM_ITEM = "select_um_item";
    public static final String INDEX_KEY_DEPOSIT_START = "deposit_start";
    public static final String INDEX_KEY_DEPOSIT_ERROR = "deposit_error";
    public static final String INDEX_KEY_DEPOSIT_END = "deposit_end";
    public static final String INDEX_KEY_START_PUSH_VIEW = "start_push_view";
    public static final String INDEX_KEY_START_POP_VIEW = "start_pop_view";
    public static final String INDEX_KEY_ROOT_GET_START = "root_get_start";
    public static final String INDEX_KEY_ROOT_GET_ERROR = "root_get_error";
    public static final String INDEX_KEY_ROOT_GET_END = "root_get_end";
    public static final String INDEX_KEY_REQUESTTOKEN_GET_START = "requesttoken_get_start";
    public static final String INDEX_KEY_REQUESTTOKEN_GET_ERROR = "requesttoken_get_error";
    public static final String INDEX_KEY_REQUESTTOKEN_GET_END = "requesttoken_get_end";
    public static final String INDEX_KEY_AUTHORIZE_URL_LOAD_START = "authorize_url_load_start";
    public static final String INDEX_KEY_AUTHORIZE_URL_LOAD_ERROR = "authorize_url_laod_error";
    public static final String INDEX_KEY_AUTHORIZE_URL_LOAD_END = "authorize_url_load_end";
    public static final String INDEX_KEY_ACCESSTOKEN_GET_START = "accesstoken_get_start";
    public static final String INDEX_KEY_ACCESSTOKEN_GET_ERROR = "accesstoken_get_error";
    public static final String INDEX_KEY_ACCESSTOKEN_GET_END = "accesstoken_get_end";

    /**
     * Only PAYMENT_API maps these three names.
     */
    public static final String INDEX_KEY_PURCHASELIST_GET_START = "purchaselist_get_start";
    public static final String INDEX_KEY_PURCHASELIST_GET_ERROR = "purchaselist_get_error";
    public static final String INDEX_KEY_PURCHASELIST_GET_END = "purchaselist_get_end";

    /**
     * Start values for the OS flow, each three apart because OS maps three points from one start:
     * OS_SUB_INDEX_BADGE_GET (36) gives url_load_start 36, url_load_error 37 and url_load_end 38,
     * so neighbouring values never share a point number.
     */
    public static final int OS_SUB_INDEX_PEOPLE_GET = 0;
    public static final int OS_SUB_INDEX_IGNORELIST_GET = 3;
    public static final int OS_SUB_INDEX_SGPSCORE_GET = 6;
    public static final int OS_SUB_INDEX_SGPSCORE_POST = 9;
    public static final int OS_SUB_INDEX_SGPSCORE_DELETE = 12;
    public static final int OS_SUB_INDEX_SGPRANKING_GET = 15;
    public static final int OS_SUB_INDEX_SGPLEADERBOARD_GET = 18;
    public static final int OS_SUB_INDEX_SGPLEADERBOARD_PUT = 21;
    public static final int OS_SUB_INDEX_SGPACHIEVEMENT_GET = 24;
    public static final int OS_SUB_INDEX_SGPACHIEVEMENT_POST = 27;
    public static final int OS_SUB_INDEX_SGPACHIEVEMENT_PUT = 30;
    public static final int OS_SUB_INDEX_TOUCHSESSION_GET = 33;
    public static final int OS_SUB_INDEX_BADGE_GET = 36;
    public static final int OS_SUB_INDEX_SDKBOOTSTRAP_GET = 39;
    public static final int OS_SUB_INDEX_MODERATION_GET = 42;
    public static final int OS_SUB_INDEX_MODERATION_POST = 45;
    public static final int OS_SUB_INDEX_MODERATION_PUT = 48;
    public static final int OS_SUB_INDEX_MODERATION_DELETE = 51;
    public static final int OS_SUB_INDEX_FRIENDCODE_GET = 54;
    public static final int OS_SUB_INDEX_FRIENDCODE_POST = 57;
    public static final int OS_SUB_INDEX_FRIENDCODE_DELETE = 60;
    public static final int OS_SUB_INDEX_IMAGE_GET = 63;
    public static final int OS_SUB_INDEX_PRODUCTENTRIES_GET = 66;
    public static final int OS_SUB_INDEX_USERSTATUS_GET = 69;
    public static final int OS_SUB_INDEX_PRODUCTTRANSACTIONCOMMIT_PUT = 72;

    /**
     * Constant order matters: getFlowIndex returns the ordinal, so inserting or reordering
     * constants changes the flow numbers written to logs and the manager's counter slots.
     */
    public enum PerformanceFlowIndex {
        /**
         * LOGIN, INVITE, SHARE, REQUEST, UPGRADE, LOGOUT and RELOGIN share an identical
         * seven-point layout, so a point number from 0 to 6 means the same step in each of them.
         */
        LOGIN {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        },
        INVITE {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        },
        SHARE {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        },
        REQUEST {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        },
        /**
         * Same layout as LOGIN with goto_deposit added as point 7.
         */
        PAYMENT {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
                mPointMap.put(INDEX_KEY_GOTO_DEPOSIT, 7);
            }
        },
        /**
         * No load method is overridden, so its map stays empty and record drops every point for
         * this flow.
         */
        PAYMENT_DEPOSIT_IAP {
        },
        /**
         * Without post_start, dismiss and cancel move down to 4 and 5, so the same point name can
         * have different numbers in different flows; a log line's point column can only be read
         * together with its flow column.
         */
        PAYMENT_DEPOSIT_IAB {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_DISMISS, 4);
                mPointMap.put(INDEX_KEY_CANCEL, 5);
                mPointMap.put(INDEX_KEY_DEPOSIT_START, 6);
                mPointMap.put(INDEX_KEY_DEPOSIT_ERROR, 7);
                mPointMap.put(INDEX_KEY_DEPOSIT_END, 8);
            }
        },
        /**
         * Shares points 0 to 5 with PAYMENT_DEPOSIT_IAB and adds contact_start and history_start
         * at 6 and 7.
         */
        PAYMENT_HISTORY {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_DISMISS, 4);
                mPointMap.put(INDEX_KEY_CANCEL, 5);
                mPointMap.put(INDEX_KEY_CONTACT_START, 6);
                mPointMap.put(INDEX_KEY_HISTORY_START, 7);
            }
        },
        UPGRADE {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        },
        LOGOUT {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        },
        /**
         * Starts from dashboard_start instead of popup_start and numbers its navigation steps from
         * 5 to 10.
         */
        DASHBOARD {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_DASHBOARD_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_DISMISS, 4);
                mPointMap.put(INDEX_KEY_GOTO_NOTIFICATIONBOARD, 5);
                mPointMap.put(INDEX_KEY_GOTO_UM, 6);
                mPointMap.put(INDEX_KEY_SELECT_SUBNAVI, 7);
                mPointMap.put(INDEX_KEY_SELECT_UM_ITEM, 8);
                mPointMap.put(INDEX_KEY_START_PUSH_VIEW, 9);
                mPointMap.put(INDEX_KEY_START_POP_VIEW, 10);
            }
        },
        /**
         * DASHBOARD_UM and NOTIFICATIONBOARD differ only in the start point name at 0; both end
         * with launch_nativeapp at 5.
         */
        DASHBOARD_UM {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_UM_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_DISMISS, 4);
                mPointMap.put(INDEX_KEY_LAUNCH_NATIVEAPP, 5);
            }
        },
        NOTIFICATIONBOARD {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_NOTIFICATIONBOARD_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_DISMISS, 4);
                mPointMap.put(INDEX_KEY_LAUNCH_NATIVEAPP, 5);
            }
        },
        /**
         * Overrides only the start-index variant, so the three URL load points become startIndex,
         * startIndex+1 and startIndex+2, while a plain loadPointMap() call leaves the map empty.
         * Because the map belongs to the constant, a later load with another start overwrites the
         * same three keys for every OS data object.
         */
        OS {
            @Override
            public void loadPointMap(int startIndex) {
                mPointMap.put(INDEX_KEY_URL_LOAD_START, startIndex);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, startIndex+1);
                mPointMap.put(INDEX_KEY_URL_LOAD_END,   startIndex+2);
            }
        },
        /**
         * Four start/error/end triples numbered 0 to 11, one triple per request step in order.
         */
        OPEN {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_ROOT_GET_START, 0);
                mPointMap.put(INDEX_KEY_ROOT_GET_ERROR, 1);
                mPointMap.put(INDEX_KEY_ROOT_GET_END, 2);
                mPointMap.put(INDEX_KEY_REQUESTTOKEN_GET_START, 3);
                mPointMap.put(INDEX_KEY_REQUESTTOKEN_GET_ERROR, 4);
                mPointMap.put(INDEX_KEY_REQUESTTOKEN_GET_END, 5);
                mPointMap.put(INDEX_KEY_AUTHORIZE_URL_LOAD_START, 6);
                mPointMap.put(INDEX_KEY_AUTHORIZE_URL_LOAD_ERROR, 7);
                mPointMap.put(INDEX_KEY_AUTHORIZE_URL_LOAD_END, 8);
                mPointMap.put(INDEX_KEY_ACCESSTOKEN_GET_START, 9);
                mPointMap.put(INDEX_KEY_ACCESSTOKEN_GET_ERROR, 10);
                mPointMap.put(INDEX_KEY_ACCESSTOKEN_GET_END, 11);
            }
        },
        /**
         * Numbering begins at 3; points 0 to 2 are not mapped for this flow.
         */
        PAYMENT_API {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_PURCHASELIST_GET_START, 3);
                mPointMap.put(INDEX_KEY_PURCHASELIST_GET_ERROR, 4);
                mPointMap.put(INDEX_KEY_PURCHASELIST_GET_END, 5);
            }
        },
        RELOGIN {
            @Override
            public void loadPointMap() {
                mPointMap.put(INDEX_KEY_POPUP_START, 0);
                mPointMap.put(INDEX_KEY_URL_LOAD_START, 1);
                mPointMap.put(INDEX_KEY_URL_LOAD_ERROR, 2);
                mPointMap.put(INDEX_KEY_URL_LOAD_END, 3);
                mPointMap.put(INDEX_KEY_POST_START, 4);
                mPointMap.put(INDEX_KEY_DISMISS, 5);
                mPointMap.put(INDEX_KEY_CANCEL, 6);
            }
        };

        /**
         * One map per constant, created with the enum and kept as long as the class is loaded;
         * loads only put entries, so reloading with the same values leaves it unchanged and
         * nothing is ever removed.
         */
        protected Map<String,Integer> mPointMap = new HashMap<String, Integer>();

        /**
         * Default for constants without their own layout; leaving the map empty makes every record
         * call for them a miss.
         */
        public void loadPointMap() {
            // nop
        }

        /**
         * Ignored by every constant except OS, so passing a start index for any other flow has no
         * effect.
         */
        public void loadPointMap(int startIndex) {
            // nop
        }

        public int getFlowIndex() {
            return this.ordinal();
        }

        /**
         * Precondition: the key must be present, checked with isExistPointMapKey first as record
         * does, because the Integer taken from the map is unboxed to int.
         */
        public int getPointMapKeyData( String key ) {
            return mPointMap.get(key);
        }

        /**
         * True only for names loaded into this flow's map.
         */
        public boolean isExistPointMapKey( String key ) {
            return mPointMap.containsKey(key);
        }

    }
}
