package com.syravio.streamline.apikey;

import com.syravio.streamline.annotation.P;

import java.util.Map;

public interface ApiKeyValidator {
    public boolean isValid(@P(name = "apiKey") String apiKey);

    /**
     * Each validator class will be initialized with this map
     *
     * @param parameters map configuration
     */
    public void init(Map<String, Object> parameters);
}
