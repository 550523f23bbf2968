/*
 * Runs a small Spring Boot web service for trying out TSF header propagation by hand. GET /echo
 * reports the TSF headers that reached it and the tags held in the current thread's context. GET
 * /call makes an outbound request to this same service's /echo through the RestTemplate bean, so
 * its answer shows what the outgoing call carried. The RestTemplate is built as a bean rather than
 * as a local object so that the library can work with it.
 */
package org.springframework.tsf.example;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * A service that has tsf-core on its classpath and writes none of its classes: the library reads
 * the TSF headers of each request and adds them to the calls made through the RestTemplate bean.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * The TSF headers this request carried, URL-decoded, and the tags in its context.
     */
    @GetMapping("/echo")
    public Map<String, Object> echo(@RequestHeader(value = "TSF-Tags", required = false) String tags,
            @RequestHeader(value = "TSF-Metadata", required = false) String metadata) throws UnsupportedEncodingException {
        // A LinkedHashMap keeps the JSON keys in insertion order: TSF-Tags, then TSF-Metadata,
        // then contextTags.
        final Map<String, Object> answer = new LinkedHashMap<>();
        // A missing header stays null in the answer instead of being passed to URLDecoder, which
        // would throw on null.
        answer.put("TSF-Tags", tags == null ? null : URLDecoder.decode(tags, "UTF-8"));
        answer.put("TSF-Metadata", metadata == null ? null : URLDecoder.decode(metadata, "UTF-8"));
        // The tags in this thread's context, as the library left them for this request, shown next
        // to the raw header values above.
        answer.put("contextTags", TsfCoreContextHolder.get().getTags());
        return answer;
    }

    /**
     * Calls this service's own /echo through the RestTemplate bean (the bean method returns the
     * singleton) and returns its answer.
     */
    @GetMapping(value = "/call", produces = "application/json")
    public String call() {
        // The URL is built from the current request's scheme, host, port and context path, so it
        // matches whatever port the service runs on. This only works on a thread that is serving a
        // request.
        return restTemplate().getForObject(ServletUriComponentsBuilder.fromCurrentContextPath().path("/echo").toUriString(),
                String.class);
    }
}
