/* Stand-in for the second stream extractor library's failure type. */
package com.ElsaBex;

public class ExtractorException extends Exception {
    public ExtractorException(String message) {
        super(message);
    }
}
