/*
 * Contract for a chrome client that accepts host listeners and can be destroyed.
 */
package se.norsazo.duo.web.interfaces;

public interface IWebChromeClient {
    void addWebHostListener(IWebCommunicate webHostListener);
    void destroy();
}
