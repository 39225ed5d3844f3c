/*
 * Generic contract for creating new model instances without naming their concrete class.
 */
package ch.ireport.app.factories;

public interface ModelFactory<T> {

    T newInstance();
}
