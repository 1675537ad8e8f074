package telnebex.server.service;

/**
 * Custom Deployer
 * Placeholder for custom deployment code.
 */
public class CustomDeployer {

String id;

/**
 * Creates a deployer for the given id
 * <p>
 * @param	id			the id of the item to deploy
 */
public CustomDeployer(String id) {
	this.id = id;
	}

/**
 * Empty body; calling it has no effect on the item.
 */
public void execute() {
	}
}
