package br.com.fenvilix;

public final class UnusedStub {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private UnusedStub() {
    }
    
}
