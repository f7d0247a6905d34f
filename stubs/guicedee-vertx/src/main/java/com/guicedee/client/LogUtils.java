package com.guicedee.client;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the framework's dedicated Log4j2 loggers. */
public class LogUtils {
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * A logger writing to {@code logs/<fileBaseName>.log} with the given pattern, rolled daily and at 50 MB; created
     * once per logger name. With {@code additive} its events also reach the root logger's appenders.
     */
    public static Logger getSpecificRollingLogger(String loggerName, String fileBaseName, String pattern, boolean additive) {
        return LOGGERS.computeIfAbsent(loggerName, name -> {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration config = context.getConfiguration();
            RollingFileAppender appender = RollingFileAppender.newBuilder()
                    .setName(name + "-rolling")
                    .withFileName("logs/" + fileBaseName + ".log")
                    .withFilePattern("logs/" + fileBaseName + "-%d{yyyy-MM-dd}-%i.log.gz")
                    .withPolicy(CompositeTriggeringPolicy.createPolicy(TimeBasedTriggeringPolicy.newBuilder().build(),
                            SizeBasedTriggeringPolicy.createPolicy("50 MB")))
                    .setLayout(PatternLayout.newBuilder().withPattern(pattern).withConfiguration(config).build())
                    .setConfiguration(config)
                    .build();
            appender.start();
            config.addAppender(appender);
            LoggerConfig loggerConfig = LoggerConfig.newBuilder()
                    .withLoggerName(name)
                    .withLevel(Level.INFO)
                    .withAdditivity(additive)
                    .withConfig(config)
                    .build();
            loggerConfig.addAppender(appender, null, null);
            config.addLogger(name, loggerConfig);
            context.updateLoggers();
            return context.getLogger(name);
        });
    }
}
