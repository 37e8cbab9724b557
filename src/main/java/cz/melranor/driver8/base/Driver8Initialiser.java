package cz.melranor.driver8.base;

/**
 * A program that Driver8 starts: it registers its routes and starts what they need.
 */
public interface Driver8Initialiser {

    void initialise();
}
