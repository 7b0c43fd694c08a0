// Stand-in for Google Cast (media seek options): Cast needs the Play services app, which these
// machines lack.
package o2;

/**
 * Where to seek to, built with new h_2.a_2().d(positionMs).a().
 */
public class h_2 {

    private final long positionMs;

    private h_2(long positionMs) {
        this.positionMs = positionMs;
    }

    public long positionMs() {
        return positionMs;
    }

    public static class a_2 {

        private long positionMs;

        public a_2 d(long positionMs) {
            this.positionMs = positionMs;
            return this;
        }

        public h_2 a() {
            return new h_2(positionMs);
        }
    }
}
