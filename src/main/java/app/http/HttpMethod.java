/*
 * Picks the HttpRequest path: form-body POST or query-string GET.
 */
package app.http;

public enum HttpMethod {
    POST,
    GET
}
