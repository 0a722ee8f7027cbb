#!/bin/bash
# Starts the servers the jobs need, on 127.0.0.1 only, runs the command given,
# stops the servers and exits with the command's status:
# - Debian's OpenLDAP slapd on 127.0.0.1:3389 with two databases:
#   DC=institute,DC=example, the stand-in for Active Directory
#   (rootdn cn=admin,DC=institute,DC=example, password adsecret), and
#   dc=example, the archive LDAP (rootdn cn=admin,dc=example, password secret);
# - MIT's krb5kdc for realm CORP.EXAMPLE on 127.0.0.1:88. KRB5_CONFIG and
#   KRB5_KDC_PROFILE are exported so that the command can add principals with
#   kadmin.local.
# Usage: stubs/servers.sh mvn -B test
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
slapd_pid=
kdc_pid=
stop() {
    [ -n "$slapd_pid" ] && kill "$slapd_pid" 2>/dev/null && wait "$slapd_pid" 2>/dev/null
    [ -n "$kdc_pid" ] && kill "$kdc_pid" 2>/dev/null && wait "$kdc_pid" 2>/dev/null
    rm -rf "$work"
}
trap stop EXIT

# OpenLDAP
mkdir -p "$work/ad" "$work/archive"
cat > "$work/slapd.conf" <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include $here/../src/main/ldap/damlr.schema
include $here/ad.schema
pidfile $work/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb

database mdb
suffix "DC=institute,DC=example"
rootdn "cn=admin,DC=institute,DC=example"
rootpw adsecret
directory $work/ad

database mdb
suffix "dc=example"
rootdn "cn=admin,dc=example"
rootpw secret
directory $work/archive
EOF
slapadd -q -f "$work/slapd.conf" -b "DC=institute,DC=example" <<EOF
dn: DC=institute,DC=example
objectClass: domain
dc: institute

dn: CN=Users,DC=institute,DC=example
objectClass: organizationalRole
cn: Users
EOF
slapadd -q -f "$work/slapd.conf" -b "dc=example" <<EOF
dn: dc=example
objectClass: domain
dc: example
EOF
slapd -d 0 -f "$work/slapd.conf" -h "ldap://127.0.0.1:3389/" &
slapd_pid=$!

# MIT Kerberos
export KRB5_CONFIG="$work/krb5.conf" KRB5_KDC_PROFILE="$work/kdc.conf"
cat > "$KRB5_CONFIG" <<EOF
[libdefaults]
    default_realm = CORP.EXAMPLE
[realms]
    CORP.EXAMPLE = {
        kdc = 127.0.0.1
    }
EOF
cat > "$KRB5_KDC_PROFILE" <<EOF
[kdcdefaults]
    kdc_listen = 127.0.0.1:88
    kdc_tcp_listen = 127.0.0.1:88
[realms]
    CORP.EXAMPLE = {
        database_name = $work/principal
        key_stash_file = $work/stash
        acl_file = $work/kadm5.acl
    }
[logging]
    kdc = FILE:$work/kdc.log
EOF
kdb5_util create -s -r CORP.EXAMPLE -P masterkey > /dev/null
krb5kdc -n &
kdc_pid=$!

for i in $(seq 50); do
    ldapsearch -x -H ldap://127.0.0.1:3389 -b dc=example -s base > /dev/null 2>&1 && break
    sleep 0.2
done

set +e
"$@"
status=$?
exit $status
