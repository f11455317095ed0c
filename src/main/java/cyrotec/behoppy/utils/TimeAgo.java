/*
 * Turns a millisecond duration into a Portuguese "há N unidade" phrase using the largest unit that
 * fits at least once, or "agora" when none fits.
 */
package cyrotec.behoppy.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimeAgo {

    /**
     * Iteration follows insertion order from largest to smallest, and toRelative relies on that. A
     * month counts as 30 days and a year as 365.
     */
    public static final Map<String, Long> times = new LinkedHashMap();
    static {
        times.put("ano", TimeUnit.DAYS.toMillis(365));
        times.put("mês", TimeUnit.DAYS.toMillis(30));
        times.put("semana", TimeUnit.DAYS.toMillis(7));
        times.put("dia", TimeUnit.DAYS.toMillis(1));
        times.put("hora", TimeUnit.HOURS.toMillis(1));
        times.put("minuto", TimeUnit.MINUTES.toMillis(1));
        times.put("segundo", TimeUnit.SECONDS.toMillis(1));
    }

    public static String toRelative(long duration, int maxLevel) {
        StringBuilder res = new StringBuilder();;
        for(Map.Entry<String, Long> time : times.entrySet()) {
            long timeDelta = duration / time.getValue();
            if(timeDelta > 0) {
                // Plurals add "s", except "mês", which becomes "meses". For example, 5,400,000 ms
                // is under a day, so the hour unit gives delta 1 and the phrase "há 1 hora". 3
                // days gives "há 3 dias".
                res.append("há ").append(timeDelta).append(" ").append(timeDelta > 1 ? (time.getKey().equalsIgnoreCase("mês") ? "mes" : time.getKey() ) : time.getKey()).append(timeDelta > 1 ? (time.getKey().equalsIgnoreCase("mês") ? "es" : "s" ) : "");
                duration -= time.getValue() * timeDelta;
                break;
            }
        }
        // An empty builder means the duration was under one second or was negative.
        return "".equals(res.toString()) ? "agora" : res.toString();
    }

    public static String toRelative(long duration) {
        return toRelative(duration, 1);
    }

    public static String toRelative(Date date){
        // Measures from the given date up to now, so a future date gives a negative duration and
        // "agora".
        return toRelative(new Date().getTime()-date.getTime());
    }
}
