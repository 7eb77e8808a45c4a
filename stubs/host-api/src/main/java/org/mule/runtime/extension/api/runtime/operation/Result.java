// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.runtime.operation;

/** One output with its attributes, as a source hands it to its callback. */
public class Result<T, A> {
    private final T output;
    private final A attributes;

    private Result(T output, A attributes) {
        this.output = output;
        this.attributes = attributes;
    }

    public static <T, A> Builder<T, A> builder() {
        return new Builder<>();
    }

    public T getOutput() {
        return output;
    }

    public A getAttributes() {
        return attributes;
    }

    public static class Builder<T, A> {
        private T output;
        private A attributes;

        public Builder<T, A> output(T output) {
            this.output = output;
            return this;
        }

        public Builder<T, A> attributes(A attributes) {
            this.attributes = attributes;
            return this;
        }

        public Result<T, A> build() {
            return new Result<>(output, attributes);
        }
    }
}
