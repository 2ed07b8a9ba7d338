// Stand-in for the platform's URL service, written for this project's callers; not the platform itself.
package kd.bos.url;

/**
 * The stand-in serves its pages under one local context.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/app");
    }
}
