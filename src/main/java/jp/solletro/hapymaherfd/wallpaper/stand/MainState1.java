package jp.solletro.hapymaherfd.wallpaper.stand;

/**
 * 歩行ステートマシン用 state
 */
enum MainState1 {
    /**
     * Constants have no explicit values, so inserting or reordering one shifts ordinal() of all
     * later states.
     */
    BACK,               // 画面外
    SIDE_TO_STAND,      // 画面外から直立へ
    TURN_TO_STAND,      // 振り返りから直立へ
    WAKEUP_TO_STAND,    // 起床から直立へ
    /**
     * STAND through STAND_6 share a description but are separate states.
     */
    STAND,              // 直立
    STAND_2,            // 直立
    STAND_3,            // 直立
    STAND_4,            // 直立
    STAND_5,            // 直立
    STAND_6,            // 直立
    STAND_SIDE,         // 画面外へ
    WALK_WAIT,          // 歩き出し前の待機
    WALK,               // 歩行
    STOP,               // 停止
    SLEEP_START,        // 就寝の開始
    SLEEP_WAKEUP,       // 起床
    SLEEP_WAKEUP2,      // 起床
    SHIT1,              // かがむ
    SHIT1_SLEEP,        // 就寝状態でかがんだ状態へ
    SHIT2_1,            // 遷移1
    SHIT2_2,            // 遷移2
    SHIT2_3,            // 遷移3
    SHIT2_4,            // 遷移4
    SHIT2_5,            // 遷移5
    SHIT2_6,            // 遷移6
    SHIT2_7,            // 遷移7
    SHIT2_8,            // 遷移8
    CHAIR_CAKE,         // ケーキ付き椅子に座る
    CHAIR_CUP,          // コーヒーカップ付き椅子に座る
    CHAIR_NORMAL,       // ふつうの椅子に座る
    FLY,                // 飛行
}
