package res;

/** Animator resource ids of the day editor's fragments. */
public final class AnimConstants {
    public static final int fragmentEnter = R.animator.period_enter;
    public static final int fragmentPopExit = R.animator.period_pop_exit;
}
