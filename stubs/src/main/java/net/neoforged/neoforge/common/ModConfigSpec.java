// Stand-in of the loader's ModConfigSpec: typed settings in sections, read from and written to a TOML file
// with night-config. A missing value is written with its default; a wrong or out-of-range one falls back to it.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final List<Section> sections;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, List<Section> sections) {
        this.values = values;
        this.sections = sections;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reads the file (written first when missing), corrects it and saves it when anything changed. */
    public void load(Path file) {
        file.getParent().toFile().mkdirs();
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
            config.load();
            boolean changed = false;
            for (Section section : sections) {
                if (section.comment != null && !section.comment.equals(config.getComment(section.path))) {
                    if (config.get(section.path) == null) config.set(section.path, CommentedConfig.inMemory());
                    config.setComment(section.path, section.comment);
                    changed = true;
                }
            }
            for (ConfigValue<?> value : values) {
                changed |= value.read(config);
            }
            if (changed) {
                config.save();
                System.out.println("[host] Wrote " + file + " with sections "
                        + sections.stream().map(Section::path).toList());
            }
        }
        loaded = true;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Section> sections = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * The key is dropped in this stub, whereas NeoForge's builder attaches it to the next
         * value or section as its translation key.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            sections.add(new Section(String.join(".", path), comment));
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue, take()));
        }

        public ConfigValue<String> define(String name, String defaultValue) {
            return add(new ConfigValue<>(key(name), defaultValue, take(),
                    raw -> raw instanceof String text ? text : null));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max, take()));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(key(name), defaultValue, take()));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), List.copyOf(sections));
        }

        private String key(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return String.join(".", full);
        }

        private String take() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    private record Section(String path, String comment) {
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> parser;
        private volatile T value;

        ConfigValue(String path, T defaultValue, String comment, Function<Object, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.parser = parser;
            this.value = defaultValue;
        }

        /**
         * Before load this stub returns the default value, whereas NeoForge's ConfigValue.get
         * throws an IllegalStateException while the config is not loaded.
         */
        public T get() {
            return value;
        }


        String describe() {
            return comment;
        }

        Object toFile(T current) {
            return current;
        }

        boolean read(CommentedConfig config) {
            Object raw = config.get(path);
            T parsed = raw == null ? null : parser.apply(raw);
            boolean changed = false;
            if (parsed == null) {
                if (raw != null) {
                    System.err.println("[host] Config value " + path + " = " + raw + " is invalid; using default "
                            + defaultValue);
                }
                parsed = defaultValue;
                config.set(path, toFile(defaultValue));
                changed = true;
            }
            String description = describe();
            if (description != null && !description.equals(config.getComment(path))) {
                config.setComment(path, description);
                changed = true;
            }
            value = parsed;
            return changed;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean flag ? flag : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Number number && number.longValue() >= min
                    && number.longValue() <= max && number.doubleValue() == number.longValue() ? number.intValue() : null);
            this.min = min;
            this.max = max;
        }

        @Override
        String describe() {
            String range = "Range: " + min + " ~ " + max;
            return super.describe() == null ? range : super.describe() + "\n" + range;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(String path, E defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .filter(constant -> constant.name().equalsIgnoreCase(String.valueOf(raw).trim()))
                    .findFirst().orElse(null));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        String describe() {
            String allowed = "Allowed Values: " + String.join(", ", Arrays.stream(type.getEnumConstants())
                    .map(constant -> constant.name().toUpperCase(Locale.ROOT)).toList());
            return super.describe() == null ? allowed : super.describe() + "\n" + allowed;
        }

        @Override
        Object toFile(E current) {
            return current.name();
        }
    }
}
