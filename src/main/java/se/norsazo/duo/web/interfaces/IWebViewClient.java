/*
 * Contract for a page-loading client that accepts host listeners and can be destroyed.
 */
package se.norsazo.duo.web.interfaces;

public interface IWebViewClient {
    void addWebHostListener(IWebCommunicate webHostListener);
    void destroy();
}
