#!/bin/bash
# Stand-in for the USB signing device: sets up a SoftHSM2 token for running and testing the program.
# Token label "TestToken", user PIN 123456, SO PIN 12345678, in SoftHSM's default store
# (/etc/softhsm/softhsm2.conf, no SOFTHSM2_CONF needed). It holds:
#   - "Test Signer": RSA 2048 private key + certificate (CKA_ID 01), issued by the test CA
#     stubs/pki/ca.p12 (alias "ca", password "changeit") when that file exists, else self-signed;
#   - "Test No Key": a certificate (CKA_ID 02) whose private key is not on the token.
# Writes config/pkcs11.properties (git-ignored) with path_linux=/usr/lib/softhsm/libsofthsm2.so.
# Idempotent: does nothing more when the token already exists with the same issuer. Always exits 0.
cd "$(dirname "$0")/.." || exit 0
LIB=/usr/lib/softhsm/libsofthsm2.so
LABEL=TestToken; PIN=123456; SOPIN=12345678
CA=stubs/pki/ca.p12
STAMP=/var/lib/softhsm/testtoken.stamp

mkdir -p config
if [ ! -f config/pkcs11.properties ] || ! grep -q "^path_linux=$LIB\$" config/pkcs11.properties; then
    echo "path_linux=$LIB" > config/pkcs11.properties
fi

if ! command -v softhsm2-util >/dev/null || [ ! -e "$LIB" ]; then
    echo "WARNING: softhsm2 is not installed (apt-get install softhsm2 opensc); no test token made" >&2
    exit 0
fi
if ! command -v pkcs11-tool >/dev/null || ! command -v openssl >/dev/null; then
    echo "WARNING: pkcs11-tool (opensc) or openssl missing; no test token made" >&2
    exit 0
fi

if [ -f "$CA" ]; then WANT="ca $(sha256sum "$CA" | cut -c1-64)"; else WANT="self"; fi
if softhsm2-util --show-slots 2>/dev/null | grep -q "Label:[[:space:]]*$LABEL[[:space:]]*$" \
        && [ "$(cat "$STAMP" 2>/dev/null)" = "$WANT" ]; then
    exit 0
fi

T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
(
set -e
softhsm2-util --delete-token --token "$LABEL" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$LABEL" --so-pin "$SOPIN" --pin "$PIN" >/dev/null
cat > "$T/ext" <<'X'
basicConstraints=critical,CA:FALSE
keyUsage=critical,digitalSignature,nonRepudiation
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
X
mkcert() { # $1 name, $2 subject, $3 serial
    openssl req -new -newkey rsa:2048 -nodes -keyout "$T/$1.key" -out "$T/$1.csr" -subj "$2" 2>/dev/null
    if [ -f "$CA" ]; then
        openssl pkcs12 -in "$CA" -passin pass:changeit -nodes -nocerts -out "$T/ca.key" 2>/dev/null
        openssl pkcs12 -in "$CA" -passin pass:changeit -nokeys -clcerts -out "$T/ca.pem" 2>/dev/null
        openssl x509 -req -in "$T/$1.csr" -CA "$T/ca.pem" -CAkey "$T/ca.key" -set_serial "$3" -days 7300 \
            -extfile "$T/ext" -out "$T/$1.pem" 2>/dev/null
    else
        sed -i 's/^authorityKeyIdentifier.*//' "$T/ext"
        openssl x509 -req -in "$T/$1.csr" -signkey "$T/$1.key" -set_serial "$3" -days 7300 \
            -extfile "$T/ext" -out "$T/$1.pem" 2>/dev/null
    fi
    openssl x509 -in "$T/$1.pem" -outform DER -out "$T/$1.der"
    openssl pkcs8 -topk8 -nocrypt -in "$T/$1.key" -outform DER -out "$T/$1.p8"
}
P11="pkcs11-tool --module $LIB --token-label $LABEL --login --pin $PIN"
mkcert signer "/CN=Test Signer/O=Test Org/C=VN" 0x1A2B3C4D5E01
mkcert nokey "/CN=Test No Key/O=Test Org/C=VN" 0x1A2B3C4D5E02
$P11 --write-object "$T/signer.p8" --type privkey --id 01 --label "Test Signer" >/dev/null
$P11 --write-object "$T/signer.der" --type cert --id 01 --label "Test Signer" >/dev/null
$P11 --write-object "$T/nokey.der" --type cert --id 02 --label "Test No Key" >/dev/null
echo "$WANT" > "$STAMP"
echo "SoftHSM token $LABEL created (user PIN $PIN, SO PIN $SOPIN; issuer: ${WANT%% *})"
)
[ $? -eq 0 ] || echo "WARNING: could not create the SoftHSM test token $LABEL" >&2
exit 0
