/*
 * Part of the SAP Cloud Integration tenant stand-in: puts its Cloud Integration API handlers on
 * the tenant server.
 */
package standin.cpi;

/**
 * The Cloud Integration APIs of the tenant, sharing one in-memory state.
 */
public final class CpiTenantApis {

    private CpiTenantApis() {
    }

    /**
     * Registers the design time, runtime and the other Cloud Integration APIs at the tenant.
     */
    public static void register(CpiTenantStandIn tenant) {
        TenantState state = new TenantState();
        new WorkspaceApi(state).register(tenant);
        new RuntimeApi(state).register(tenant);
        new DiscoverApi(state).register(tenant);
        new DirectoryAndSecurityApi().register(tenant);
    }
}
