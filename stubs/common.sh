# Shared by the stand-ins in stubs/bin: the state folder (ZENRITIX_STUBS_STATE, default under the
# system temp folder) and one log entry a call, with the program, its arguments and its standard input.
STATE=${ZENRITIX_STUBS_STATE:-${TMPDIR:-/tmp}/zenritix-stubs}
mkdir -p "$STATE"
input=""
[ -t 0 ] || input=$(cat)
{
    echo "$(basename "$0") $*"
    if [ -n "$input" ]; then printf '%s\n' "$input" | sed 's/^/  | /'; fi
} >> "$STATE/log"

fail() {
    echo "$*" >&2
    exit 1
}
