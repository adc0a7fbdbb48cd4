package hu.pridatra.webdp.api.rule.filebased;

import org.parboiled.Rule;
import org.parboiled.buffers.InputBuffer;
import org.parboiled.parserunners.AbstractParseRunner;
import org.parboiled.parserunners.BasicParseRunner;
import org.parboiled.parserunners.ParseRunner;
import org.parboiled.support.ParsingResult;

public class FileBasedRuleParseRunner<V> extends AbstractParseRunner<V>
{
    public FileBasedRuleParseRunner( final Rule rule )
    {
        super( rule );
    }

    /**
     * Runs a basic parse runner over the given InputBuffer, sharing this runner's parse errors and value stack.
     *
     * @param inputBuffer The InputBuffer to run the parsing over
     * @return The final, post-run ParsingResult instance
     */
    public ParsingResult<V> run( final InputBuffer inputBuffer )
    {
        final ParseRunner<V> basicRunner =
                new BasicParseRunner( getRootMatcher() ).withParseErrors( getParseErrors() ).withValueStack(
                        getValueStack() );

        ParsingResult<V> result = basicRunner.run( inputBuffer );
        return result;
    }


}
