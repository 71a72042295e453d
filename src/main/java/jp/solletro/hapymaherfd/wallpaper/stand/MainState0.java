package jp.solletro.hapymaherfd.wallpaper.stand;

/**
 * メインモードステートマシン用 state
 */
enum MainState0 {
    /**
     * Constants have no explicit values, so reordering them changes their ordinal().
     */
    IDLE,               // 無動作
    MEPACHI_SHORT,      // メパチ (短い)
    MEPACHI_DOUBLE,     // メパチ (2回連続)
    MEPACHI_LONG,       // メパチ (長い)
    MEPACHI_FINISH,     // メパチ (終了)
    WAO,                // waoo
    WAO_FINISH,         // waoo (終了)
    KONWAKU,            // 困惑
    ZITOME,             // ジト目
}
