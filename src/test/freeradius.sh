#!/bin/bash
# Runs FreeRADIUS, from Debian's freeradius package, in the foreground for the tests: on a copy under
# target/ of the installed configuration, with the test users first and a localhost client that
# requires Message-Authenticator.
set -euo pipefail
cd "$(dirname "$0")/../.."
installed=$(dirname "$(dpkg -L freeradius-config | grep '/radiusd.conf$')")
copy=target/freeradius
rm -rf "$copy"
mkdir -p target
cp -rL "$installed" "$copy"
cat src/test/resources/users "$installed/mods-config/files/authorize" > "$copy/mods-config/files/authorize"
sed -i 's/^client localhost {/&\n\trequire_message_authenticator = yes/' "$copy/clients.conf"
chmod -R a+rX "$copy"
exec freeradius -X -d "$copy"
