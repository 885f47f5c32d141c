/*
 * Configures log4j from example/log4j.xml, then logs ten orders through a SubContextLogger whose
 * transaction logger is this class, so every call also prints a line to standard output. Info
 * calls pass an ILogMsg that each appender localizes for its own locale. Debug calls pass plain
 * strings.
 */
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

import com.garderen.logging.ILogMsg;
import com.garderen.logging.context.ContextLogger;
import com.garderen.logging.context.ITransactionLogger;
import com.garderen.logging.context.SubContextLogger;

/**
 * A caller of the library: English lines go to the console, French ones to target/example/app.log.
 */
public class Example implements ITransactionLogger
{
    static class OrderReceived implements ILogMsg
    {
        OrderReceived(int order)
        {
            _order = order;
        }

        public String localize(Locale locale)
        {
            // Any language other than "fr" gets the English text, so for order 3 the French locale
            // gives "commande 3 recue" and all others give "order 3 received".
            return "fr".equals(locale.getLanguage()) ? "commande " + _order + " recue" : "order " + _order + " received";
        }

        public String getMsgId()
        {
            return "ORD-1";
        }

        private int _order;
    }

    public void log(String category, Level level, Object message, Throwable t)
    {
        // The transaction line carries no locale, so an ILogMsg is printed by its id (for example
        // "ORD-1") and any other message is printed as it is.
        Object text = message instanceof ILogMsg ? ((ILogMsg) message).getMsgId() : message;
        System.out.println("transaction: " + category + " " + level + " " + text);
    }

    public static void main(String[] args)
    {
        DOMConfigurator.configure("example/log4j.xml");
        ContextLogger logger = SubContextLogger.getLogger(Example.class, "orders", new Example());
        for (int i = 1; i <= 10; i++)
        {
            logger.info(new OrderReceived(i));
            logger.debug("stored order " + i);
        }
        // Closes all appenders, so their output is written before the program ends.
        LogManager.shutdown();
    }
}
