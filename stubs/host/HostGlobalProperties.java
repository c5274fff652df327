// Stand-in for the Fabric loader's Mixin global property service: a plain map.
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class HostGlobalProperties implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey { }
    private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
    /**
     * ConcurrentHashMap rejects null, so a null value throws here; Fabric's HashMap-backed service
     * stores it.
     */
    @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T otherwise) { return (T) values.getOrDefault(key, otherwise); }
    @Override public String getPropertyString(IPropertyKey key, String otherwise) { Object v = values.get(key); return v == null ? otherwise : v.toString(); }
}
