/*
 * Builds the "Services" tree for the browser: a root holding a sentence explorer node, an index
 * service node and a content store node, in that order. Each service node comes from a helper that
 * looks the service up from the execution context inside a try block. If the lookup throws, the
 * helper returns an ExceptionTreeNode labelled with the service name. One failing service then
 * shows as an error entry, and the rest of the tree is still built.
 */
package com.renrevia.browser;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.base.TreeFactory;
import com.renrevia.browser.nlp.SentenceExplorerNode;
import com.renrevia.browser.nodes.ExceptionTreeNode;
import com.renrevia.browser.nodes.ServiceTreeNode;
import com.renrevia.browser.nodes.content.ContentStoreNode;
import com.renrevia.browser.nodes.index.IndexServiceNode;
import com.renrevia.common.ContentStore;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.log.Log;
import com.renrevia.preference.PreferenceService;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.spellcheck.SpellCheck;

public class ServiceTreeFactory implements TreeFactory {
	/**
	 * Delegates to the static builder, so each call returns a newly built tree rather than a
	 * shared one.
	 */
	public BrowserTreeNode getRoot() {
		return getTop();
	}

	/**
	 * Called on every getRoot, so every call repeats the service lookups below.
	 */
	public static BrowserTreeNode getTop() {
		BrowserTreeNode top = new BrowserTreeNode("Services", true);
		top.add(new SentenceExplorerNode());
		top.add(index());
		top.add(content());
		return top;
	}

	private static BrowserTreeNode index() {
        IndexService index = null;
        // Any Exception from the context lookup is caught, and the cause is kept in the returned
        // node for display instead of being rethrown.
        try {
            index = Execution.context().index();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("Index",e);
        }
        // Reached only when the lookup did not throw.
        return new IndexServiceNode(index);
    }

    private static BrowserTreeNode excerpt() {
        ExcerptService service = null;
        try {
            service = Execution.context().excerpt();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("Excerpt",e);
        }
        return new ServiceTreeNode("Excerpt",service);
    }
    private static BrowserTreeNode content() {
        ContentStore service = null;
        try {
            service = Execution.context().content();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("Content",e);
        }
        return new ContentStoreNode(service);
    }

    private static BrowserTreeNode spellcheck() {
        SpellCheck service = null;
        try {
            service = Execution.context().spellcheck();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("SpellCheck",e);
        }
        return new ServiceTreeNode("SpellCheck",service);
    }
    private static BrowserTreeNode log() {
        Log service = null;
        try {
            service = Execution.context().log();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("Log",e);
        }
        return new ServiceTreeNode("Log",service);
    }
    private static BrowserTreeNode preferences() {
        PreferenceService service = null;
        try {
            service = Execution.context().preferences();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("PreferenceService",e);
        }
        return new ServiceTreeNode("PreferenceService",service);
    }

    private static BrowserTreeNode gateway() {
        IGateway service = null;
        try {
            // Unlike the other helpers, the gateway is looked up from ArchExecution's context
            // rather than Execution's.
            service = ArchExecution.context().gateway();
        }
        catch (Exception e) {
            return new ExceptionTreeNode("Gateway",e);
        }
        return new ServiceTreeNode("Gateway",service);
    }
}
