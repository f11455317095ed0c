package cyrotec.behoppy.utils;

/**
 * Função de um argumento, usada para filtrar e mapear listas.
 */
public interface Func1<T, R> {
    /**
     * Applied to one element at a time; R may differ from T.
     */
    R call(T t);
}
