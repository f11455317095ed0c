package cyrotec.behoppy.utils;

/**
 * Callback de um método, sendo utilizado para tomar ação após o término de um
 * trabalho ou processo.
 */
public interface Action1<T> {
    /**
     * Called once with the result of the finished work.
     */
    void call(T t);
}
