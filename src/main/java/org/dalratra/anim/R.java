package org.dalratra.anim;

public final class R {

    private R() {}

    public static final class id {

        private id() {}

        public static int miya_anim_press = 0x7f0a014d;
        public static int miya_anim_springs = 0x7f0a014e;
    }
}
