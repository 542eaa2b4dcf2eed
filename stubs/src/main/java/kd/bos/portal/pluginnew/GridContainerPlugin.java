/* Stand-in for the host platform: the base of the plug-ins of home-page cards. */
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GridContainerPlugin extends AbstractFormPlugin {
}
