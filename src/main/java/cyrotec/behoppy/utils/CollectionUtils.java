/*
 * Small list helpers driven by callback objects: filtering in place or into a copy, running an
 * action on each element, and mapping while dropping null results.
 */
package cyrotec.behoppy.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    public static class mut {
        /**
         * Keeps only elements whose predicate result is Boolean.TRUE, so false or null removes
         * them. Removal goes through Iterator.remove, so the collection must support it.
         */
        public static <A> void filter(Collection<A> v, Func1<A, Boolean> pred) {
            final Iterator<A> it = v.iterator();
            while (it.hasNext()) {
                if (pred.call(it.next()) != Boolean.TRUE) {
                    it.remove();
                }
            }
        }
    }

    public static <A> void each(List<A> v, Action1<A> fn) {
        for (A a : v) {
            fn.call(a);
        }
    }

    /**
     * Filters a copy, leaving the input list unchanged.
     */
    public static <A> List<A> filter(List<A> v, Func1<A, Boolean> pred) {
        List<A> res = new ArrayList<A>(v);
        mut.filter(res, pred);
        return res;
    }

    /**
     * Null results are skipped: mapping [1, 2, 3] with fn returning null for 2 gives two items.
     */
    public static <A, V> List<V> map(List<A> a, Func1<A, V> fn) {
        List<V> res = new ArrayList<V>();
        for (A aa : a) {
            V v = fn.call(aa);
            if (v != null) {
                res.add(v);
            }
        }
        return res;
    }

}
