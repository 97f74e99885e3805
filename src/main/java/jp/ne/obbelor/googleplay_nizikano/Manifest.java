package jp.ne.obbelor.googleplay_nizikano;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.ne.obbelor.googleplay_nizikano.permission.C2D_MESSAGE";
    }
}
