/*
 * Holds one fixed symmetric FIR kernel and applies it in two ways to integer samples on up to
 * three channels. For live data, rtFilter pushes each value into a delay cache and, once that is
 * full, emits the delayed value minus the kernel's weighted sum of recent samples for the given
 * channel, kept in one of three per-channel ring buffers. For a stored recording, blFilterPlus
 * drops the first 200 samples, runs the kernel twice over the rest with the second pass continuing
 * from the first, and subtracts a shifted output from each sample. Rings, indexes, the cache and
 * the reset flag are parcelled so a live stream can resume in a new instance.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class WeCardioPlusFilter implements Parcelable {

    /**
     * Symmetric kernel: it reads the same from both ends with a single middle value, so reading
     * the ring oldest-first or newest-first gives the same sum. Its length sets the size of every
     * ring buffer in this class.
     */
    final double[] Plus160_COArray = new double[]{-0.021727369823161372, -0.0005522227391247023, -0.0005584728151756911,
            -0.0005635464626564994, -0.0005686150027528718, -0.0005720327179959026, -0.0005759903931700988,
            -0.0005781700297103163, -0.0005801645163474827, -0.000580765891444877, -0.0005814244153000051,
            -0.0005802617795183552, -0.0005789213806052919, -0.0005758501791499947, -0.0005725774967176358,
            -0.0005674603968230465, -0.00056239356332302, -0.0005554067463773806, -0.0005482446300886266,
            -0.0005390234890194546, -0.0005299459443490688, -0.000518709104085291, -0.000507914278796745,
            -0.0004951630376163125, -0.000483187133084421, -0.000468835399145622, -0.00045620917851845843,
            -0.00044143666329569855, -0.00042901520806210936, -0.0004134786538668119, -0.0004029830937842337,
            -0.0003827468235790988, -0.00031630407516593413, -0.0003269612453676485, -0.000298586072014718,
            -0.00027620239540860107, -0.0002485476047416105, -0.00022343076075505243, -0.0001938184635385117,
            -0.00016571264551343303, -0.00013461716268984932, -0.00010397019924190171, -7.028773543220498e-05,
            -3.703482550491336e-05, -1.2082230636710939e-06, 3.4519040036822205e-05, 7.259533096829677e-05,
            0.00011064115064100192, 0.00015120815640591454, 0.00019188154136685136, 0.00023468954978101458,
            0.0002774646399876512, 0.00032237723677091553, 0.0003670602826038498, 0.00041382822567275965,
            0.0004605494496640735, 0.0005093773848817487, 0.0005577518523665074, 0.000608840351047488,
            0.0006600454166267554, 0.0007145052152836488, 0.0007691744082003694, 0.000829598937678618,
            0.0008867525398319514, 0.0009325760811180981, 0.0009985266978428686, 0.0010559487076965684,
            0.0011171630594340154, 0.0011776365122528165, 0.0012409844053008145, 0.0013032508082053476,
            0.0013679461760437734, 0.001432910289172752, 0.0014995111908512248, 0.0015660229137688943,
            0.0016342037887548072, 0.0017025991868402381, 0.0017724265852527186, 0.0018426301869709893,
            0.00191424671709072, 0.001985886158559274, 0.0020586326278718304, 0.002131540932633723,
            0.002205571312341712, 0.002279643346142827, 0.002355012865212069, 0.0024304754586398796,
            0.002507071050393179, 0.0025838107513674415, 0.0026622381966141, 0.0027404994715418966,
            0.002820026055604725, 0.0028989754387864232, 0.00297875716272496, 0.003055312935169881,
            0.003134602487370596, 0.0032197481335767756, 0.003297304716833811, 0.003379229792064803,
            0.0034599440474107268, 0.003541876200761331, 0.0036223790173203997, 0.0037050296516116603,
            0.003786430324980959, 0.003868403237831322, 0.003949675804726258, 0.004031900651273487,
            0.004113340504269297, 0.004195380906533125, 0.00427670701668309, 0.004358254874334157,
            0.0044388316830563735, 0.004519798463812383, 0.004600012960574387, 0.004680453368642303,
            0.004760106855777102, 0.004840076879094451, 0.004919044652067299, 0.004998208386636747,
            0.0050764925822620035, 0.00515482928299917, 0.0052315498585955135, 0.005308234250079441,
            0.0053833083931987494, 0.005458292664283537, 0.005531884693557539, 0.005607820584516228,
            0.005681231179902909, 0.005751197737955159, 0.005824009836326256, 0.005894176557619439,
            0.005963754792766454, 0.00603214769151186, 0.006100837584191609, 0.006166578316518862, 0.006232335518810982,
            0.006296793398826342, 0.006360739337008208, 0.0064227970144781436, 0.00648418476522402,
            0.006543762004169209, 0.006602403328522982, 0.006659512255048482, 0.0067159615185602255,
            0.006770716749396717, 0.006824541259654427, 0.006876720336951944, 0.006927868321770701,
            0.006977122310451519, 0.0070253945085930565, 0.00707171176608459, 0.007116683935268555,
            0.007159569056566106, 0.007201626090675482, 0.007241649140468497, 0.007280922254478334,
            0.007318410290991327, 0.0073550736639575245, 0.007387632279740593, 0.007419882636129252,
            0.00745178838514042, 0.007480202686655517, 0.007507509892335019, 0.00753363499901347, 0.00755770941874803,
            0.007578727048317327, 0.00760023396990182, 0.007618960885852561, 0.007636163344139622, 0.007650808932237059,
            0.00766439400863859, 0.007675576281004506, 0.0076857036949362426, 0.0076937929213416615,
            0.0077005678328074915, 0.007704918390547266, 0.007707953861050894, 0.0077086927295150235,
            0.007707953861050894, 0.007704918390547266, 0.0077005678328074915, 0.0076937929213416615,
            0.0076857036949362426, 0.007675576281004506, 0.00766439400863859, 0.007650808932237059,
            0.007636163344139622, 0.007618960885852561, 0.00760023396990182, 0.007578727048317327, 0.00755770941874803,
            0.00753363499901347, 0.007507509892335019, 0.007480202686655517, 0.00745178838514042, 0.007419882636129252,
            0.007387632279740593, 0.0073550736639575245, 0.007318410290991327, 0.007280922254478334,
            0.007241649140468497, 0.007201626090675482, 0.007159569056566106, 0.007116683935268555, 0.00707171176608459,
            0.0070253945085930565, 0.006977122310451519, 0.006927868321770701, 0.006876720336951944,
            0.006824541259654427, 0.006770716749396717, 0.0067159615185602255, 0.006659512255048482,
            0.006602403328522982, 0.006543762004169209, 0.00648418476522402, 0.0064227970144781436,
            0.006360739337008208, 0.006296793398826342, 0.006232335518810982, 0.006166578316518862,
            0.006100837584191609, 0.00603214769151186, 0.005963754792766454, 0.005894176557619439, 0.005824009836326256,
            0.005751197737955159, 0.005681231179902909, 0.005607820584516228, 0.005531884693557539,
            0.005458292664283537, 0.0053833083931987494, 0.005308234250079441, 0.0052315498585955135,
            0.00515482928299917, 0.0050764925822620035, 0.004998208386636747, 0.004919044652067299,
            0.004840076879094451, 0.004760106855777102, 0.004680453368642303, 0.004600012960574387,
            0.004519798463812383, 0.0044388316830563735, 0.004358254874334157, 0.00427670701668309,
            0.004195380906533125, 0.004113340504269297, 0.004031900651273487, 0.003949675804726258,
            0.003868403237831322, 0.003786430324980959, 0.0037050296516116603, 0.0036223790173203997,
            0.003541876200761331, 0.0034599440474107268, 0.003379229792064803, 0.003297304716833811,
            0.0032197481335767756, 0.003134602487370596, 0.003055312935169881, 0.00297875716272496,
            0.0028989754387864232, 0.002820026055604725, 0.0027404994715418966, 0.0026622381966141,
            0.0025838107513674415, 0.002507071050393179, 0.0024304754586398796, 0.002355012865212069,
            0.002279643346142827, 0.002205571312341712, 0.002131540932633723, 0.0020586326278718304,
            0.001985886158559274, 0.00191424671709072, 0.0018426301869709893, 0.0017724265852527186,
            0.0017025991868402381, 0.0016342037887548072, 0.0015660229137688943, 0.0014995111908512248,
            0.001432910289172752, 0.0013679461760437734, 0.0013032508082053476, 0.0012409844053008145,
            0.0011776365122528165, 0.0011171630594340154, 0.0010559487076965684, 0.0009985266978428686,
            0.0009325760811180981, 0.0008867525398319514, 0.000829598937678618, 0.0007691744082003694,
            0.0007145052152836488, 0.0006600454166267554, 0.000608840351047488, 0.0005577518523665074,
            0.0005093773848817487, 0.0004605494496640735, 0.00041382822567275965, 0.0003670602826038498,
            0.00032237723677091553, 0.0002774646399876512, 0.00023468954978101458, 0.00019188154136685136,
            0.00015120815640591454, 0.00011064115064100192, 7.259533096829677e-05, 3.4519040036822205e-05,
            -1.2082230636710939e-06, -3.703482550491336e-05, -7.028773543220498e-05, -0.00010397019924190171,
            -0.00013461716268984932, -0.00016571264551343303, -0.0001938184635385117, -0.00022343076075505243,
            -0.0002485476047416105, -0.00027620239540860107, -0.000298586072014718, -0.0003269612453676485,
            -0.00031630407516593413, -0.0003827468235790988, -0.0004029830937842337, -0.0004134786538668119,
            -0.00042901520806210936, -0.00044143666329569855, -0.00045620917851845843, -0.000468835399145622,
            -0.000483187133084421, -0.0004951630376163125, -0.000507914278796745, -0.000518709104085291,
            -0.0005299459443490688, -0.0005390234890194546, -0.0005482446300886266, -0.0005554067463773806,
            -0.00056239356332302, -0.0005674603968230465, -0.0005725774967176358, -0.0005758501791499947,
            -0.0005789213806052919, -0.0005802617795183552, -0.0005814244153000051, -0.000580765891444877,
            -0.0005801645163474827, -0.0005781700297103163, -0.0005759903931700988, -0.0005720327179959026,
            -0.0005686150027528718, -0.0005635464626564994, -0.0005584728151756911, -0.0005522227391247023,
            -0.021727369823161372};

    /**
     * Count of values pushed through rtFilter over all channels; it only grows, and its remainder
     * by mCache.length picks the slot to read and overwrite.
     */
    private int mCacheIndex;
    /** 缓存 大小为卷积核长度的一半（向上取整）*/
    private int[] mCache = new int [(Plus160_COArray.length + 1)/2];

    /**
     * Per-channel rings of the most recent kernel-length samples; slots not yet written stay zero,
     * so early outputs sum only the samples actually present.
     */
    double [] ch1Vintemp=new double[Plus160_COArray.length];
    double [] ch2Vintemp=new double[Plus160_COArray.length];
    double [] ch3Vintemp=new double[Plus160_COArray.length];

    /**
     * Next write slot in each channel's ring; after a write it points at that channel's oldest
     * sample.
     */
    int ch1;
    int ch2;
    int ch3;
    /**
     * When set, the next call to any per-channel real-time method clears all state, clears this
     * flag and returns 0 without storing that sample.
     */
    boolean reset;

    public WeCardioPlusFilter() {
    }

    /**
     * Clears every channel's ring and index and the shared cache together, not just the channel
     * whose call triggered it.
     */
    private void reset(){
        Arrays.fill(ch1Vintemp,0);
        Arrays.fill(ch2Vintemp,0);
        Arrays.fill(ch3Vintemp,0);
        Arrays.fill(mCache,0);
        ch1 = 0;
        ch2 = 0;
        ch3 = 0;
        mCacheIndex = 0;
    }

    /**
     * Routes to the ring for channel 1, 2 or 3; any other value returns 0 without touching state.
     */
    int BLFilterPlusRT(int currentValue, int which) {
        switch (which){
            case 1:
                return BLFilterPlusRTCH1(currentValue);
            case 2:
                return BLFilterPlusRTCH2(currentValue);
            case 3:
                return BLFilterPlusRTCH3(currentValue);
        }
        return 0;
    }

    /**
     * Stores the sample, then takes the dot product of the kernel with the ring read from oldest
     * to newest. Example: the first sample 1000 lands in slot 0, reading starts at slot 1, every
     * other slot is zero, so only the last coefficient counts: 1000 × -0.0217 ≈ -21.7, cast to
     * -21.
     */
    int BLFilterPlusRTCH1(int currentValue) {
        int COLengh = Plus160_COArray.length;

        if(reset){
            reset();
            reset = false;
            return 0;
        }

        // Overwrites the oldest sample, so the ring always holds the last kernel-length inputs of
        // this channel.
        ch1Vintemp[ch1] = currentValue;
        ch1 ++;
        if(ch1 >= COLengh){
            ch1 = 0;
        }
        int h = ch1 ;

        double temp = 0;
        for (int i = 0; i < COLengh; i++) {
            double zc = Plus160_COArray[i]*ch1Vintemp[h];
            temp = temp + zc;
            h++;
            if(h>= COLengh){
                h=0;
            }
        }

        // The cast truncates toward zero, so -21.7 becomes -21 and 21.7 becomes 21.
        return (int) temp;
    }

    /**
     * Same steps as channel 1, using ch2Vintemp and ch2, so the three channels never mix samples.
     */
    int BLFilterPlusRTCH2(int currentValue) {
        int COLengh = Plus160_COArray.length;

        if(reset){
            reset();
            reset = false;
            return 0;
        }

        ch2Vintemp[ch2] = currentValue;
        ch2 ++;
        if(ch2 >= COLengh){
            ch2 = 0;
        }
        int h = ch2 ;
        double temp = 0;
        for (int i = 0; i < COLengh; i++) {
            double zc = Plus160_COArray[i]*ch2Vintemp[h];
            temp = temp + zc;
            h++;
            if(h>= COLengh){
                h=0;
            }
        }
        return (int) temp;
    }

    /**
     * Same steps as channel 1, using ch3Vintemp and ch3.
     */
    int BLFilterPlusRTCH3(int currentValue) {
        int COLengh = Plus160_COArray.length;

        if(reset){
            reset();
            reset = false;
            return 0;
        }

        ch3Vintemp[ch3] = currentValue;
        ch3 ++;
        if(ch3 >= COLengh){
            ch3 = 0;
        }
        int h = ch3 ;
        double temp = 0;
        for (int i = 0; i < COLengh; i++) {
            double zc = Plus160_COArray[i]*ch3Vintemp[h];
            temp = temp + zc;
            h++;
            if(h>= COLengh){
                h=0;
            }
        }
        return (int) temp;
    }

    /**
     * Returns an empty array for null or for 200 samples or fewer; otherwise it drops the first
     * 200 and returns a new array as long as the remainder, N. The reads below stay in bounds only
     * when N is at least 640, that is at least 840 input samples, since index N + 319 + 320 must
     * not pass 2N - 1.
     */
    int[] blFilterPlus(int[] orgData){

        if (orgData != null && orgData.length > 200) {
            int[] data = new int[orgData.length - 200];

            for (int i = 0; i < data.length; i++) {
                data[i] = orgData[i + 200];
            }

            // Both passes write here: the first pass fills [0, N), the second fills [N, 2N).
            int[] resultData = new int[data.length * 2];

            int COLengh = Plus160_COArray.length;

            // Local ring starting at zero and independent of the live rings; it is not cleared
            // between passes, so the second pass begins with the last samples of the first already
            // in place.
            double[] vintemp = new double[COLengh];
            int h = 0;
            double sj = 0;
            for (int i = 0; i < data.length; i++) {
                vintemp[h] =  data[i];
                h++;
                if (h >= COLengh) {
                    h = 0;
                }
                sj = 0;
                int h1 = h;
                for (int j = 0; j < COLengh; j++) {
                    // Products are summed as doubles and only the total is truncated to an int,
                    // as in the real-time filters.
                    sj = sj + Plus160_COArray[j] * vintemp[h1];
                    h1++;
                    if (h1 >= COLengh) {
                        h1 = 0;
                    }
                }
                resultData[i] = (int) sj;
            }

            // Shifts the second pass so its first input equals the last input of the first: with
            // data[0] = 100 and the last sample 40, blchange is 60 and the second pass starts at
            // 40, joining the two runs without a step.
            int blchange = data[0] - data[data.length - 1];
            for (int i = 0; i < data.length; i++) {
                vintemp[h] =  (data[i] - blchange);
                h++;
                if (h >= COLengh) {
                    h = 0;
                }
                sj = 0;
                int h1 = h;
                for (int j = 0; j < COLengh; j++) {
                    sj += Plus160_COArray[j] * vintemp[h1];
                    h1++;
                    if (h1 >= COLengh) {
                        h1 = 0;
                    }
                }
                resultData[data.length + i] = (int) sj;
            }

            // Adding dif to a second-pass output lifts it to the first pass's level, since
            // resultData[2N-1] + dif equals resultData[N-1].
            int dif = resultData[data.length - 1] - resultData[data.length * 2 - 1];
            // Output index i + 320 is subtracted from input i, shifting the filter output back by
            // 320 samples.
            int COOffset=320;
            // The first 320 inputs use second-pass outputs, computed with the ring already holding
            // the tail of the data, corrected by dif; e.g. input 0 uses resultData[N + 320] + dif.
            for (int i = 0; i < COOffset; i++) {
                data[i] =  data[i] - resultData[data.length + i + COOffset] - dif;
            }
            // The rest use resultData[i + 320] directly; for the last 320 inputs that index
            // reaches into the second-pass region, e.g. input N - 1 uses resultData[N + 319].
            for (int i = COOffset; i < data.length; i++) {
                data[i] =  data[i] - resultData[i + COOffset];
            }
            return data;
        } else {
            return new int[0];
        }
    }

    /**
     * Until the cache is full each value is only stored; afterwards each value reads the value
     * cached mCache.length calls ago, subtracts this channel's filter output for the new value,
     * sends the difference to the provider and takes over the freed slot. The cache and its index
     * are shared by every channel, so the delayed value is the one pushed mCache.length values
     * earlier in call order, whatever its channel.
     */
    public void rtFilter(int[] arr, DataProvider provider, int which){
        for (int currentValue :arr){

            // The first mCache.length values produce no points and are never fed to the channel
            // rings, so each ring first sees the value that follows them.
            if(mCacheIndex >= mCache.length){
                int ind = mCacheIndex%mCache.length;

                provider.addPoint(mCache[ind] - BLFilterPlusRT(currentValue,which), which);
                // 替换 保证索引对应之后到序列位置
                mCache[ind] = currentValue;
            }else {// 填充
                mCache[mCacheIndex] = currentValue;
            }
            mCacheIndex++;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor; the kernel is not written, since the
        // field initialiser rebuilds it in the new instance.
        dest.writeDoubleArray(this.ch3Vintemp);
        dest.writeDoubleArray(this.ch2Vintemp);
        dest.writeDoubleArray(this.ch1Vintemp);
        dest.writeInt(this.ch3);
        dest.writeInt(this.ch2);
        dest.writeInt(this.ch1);
        dest.writeByte(this.reset ? (byte) 1 : (byte) 0);
        dest.writeIntArray(this.mCache);
        dest.writeInt(this.mCacheIndex);
    }

    /**
     * The arrays read here replace those made by the field initialisers, so their lengths come
     * from the parcel.
     */
    protected WeCardioPlusFilter(Parcel in) {
        this.ch3Vintemp = in.createDoubleArray();
        this.ch2Vintemp = in.createDoubleArray();
        this.ch1Vintemp = in.createDoubleArray();
        this.ch3 = in.readInt();
        this.ch2 = in.readInt();
        this.ch1 = in.readInt();
        this.reset = in.readByte() != 0;
        this.mCache = in.createIntArray();
        this.mCacheIndex = in.readInt();
    }

    public static final Parcelable.Creator<WeCardioPlusFilter> CREATOR = new Parcelable.Creator<WeCardioPlusFilter>() {
        @Override
        public WeCardioPlusFilter createFromParcel(Parcel source) {
            return new WeCardioPlusFilter(source);
        }

        @Override
        public WeCardioPlusFilter[] newArray(int size) {
            return new WeCardioPlusFilter[size];
        }
    };
}
