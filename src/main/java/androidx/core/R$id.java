/*
 * Holds int ID resource constants that code passes to calls such as findViewById. Because they are
 * compile-time constants, they are inlined into the classes that read them and can serve as case
 * labels in a switch statement.
 */
package androidx.core;

/**
 * The class is final and all-static, so it is only read as R$id.name and never needs an instance.
 */
public final class R$id
{
    /**
     * Every value below is distinct, so IDs compared with == or matched in a switch cannot
     * collide.
     */
    public static final int action_container = 2131296257;
    public static final int action_divider = 2131296258;
    public static final int action_image = 2131296259;
    public static final int action_text = 2131296260;
    public static final int actions = 2131296261;
    public static final int async = 2131296276;
    public static final int blocking = 2131296282;
    public static final int chronometer = 2131296323;
    public static final int forever = 2131296377;
    public static final int icon = 2131296398;
    public static final int icon_group = 2131296400;
    public static final int info = 2131296412;
    public static final int italic = 2131296413;
    public static final int line1 = 2131296433;
    public static final int line3 = 2131296434;
    public static final int normal = 2131296474;
    public static final int notification_background = 2131296475;
    public static final int notification_main_column = 2131296476;
    public static final int notification_main_column_container = 2131296477;
    public static final int right_icon = 2131296526;
    public static final int right_side = 2131296527;
    public static final int tag_transition_group = 2131296558;
    public static final int tag_unhandled_key_event_manager = 2131296559;
    public static final int tag_unhandled_key_listeners = 2131296560;
    public static final int text = 2131296568;
    public static final int text2 = 2131296569;
    public static final int time = 2131296591;
    public static final int title = 2131296598;
}
